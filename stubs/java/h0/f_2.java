package h0;

/** Stand-in for the Play billing client's purchase history query (see BillingClient). */
public class f_2 {
	String type;

	/** newBuilder() */
	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private final f_2 params = new f_2();

		/** setProductType(type) */
		public Builder b(String type) {
			params.type = type;
			return this;
		}

		/** build() */
		public f_2 a() {
			return params;
		}
	}
}
