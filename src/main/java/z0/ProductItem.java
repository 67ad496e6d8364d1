package z0;

import com.android.billingclient.api.ProductDetails;

/**
 * A product of the paid deck store, as the vendor's catalogue lists it, with what the store adds:
 * its Play price and details, and whether it is bought or has a deck update.
 * status: 1 downloaded, 2 not downloaded, 3 update available.
 */
public class ProductItem {
	public String productId;
	public String productCode;
	public String category;
	public String price;
	public String title;
	public String descriptionLine1;
	public String descriptionLine2;
	/** "text", or "text|count" where count replaces the card count shown. */
	public String subtitle;
	/** The product's text, or its web page's address for a web entry. */
	public String description;
	public boolean free;
	public boolean purchased;
	public int cardCount;
	public int status;
	public boolean hasUpdate;
	public ProductDetails productDetails;

	public ProductItem(String productId, String productCode, String category, String price, String title, String descriptionLine1,
			String descriptionLine2, String subtitle, String description, boolean free, boolean purchased, int cardCount, int status) {
		this.productId = productId;
		this.productCode = productCode;
		this.category = category;
		this.price = price;
		this.title = title;
		this.descriptionLine1 = descriptionLine1;
		this.descriptionLine2 = descriptionLine2;
		this.subtitle = subtitle;
		this.description = description;
		this.free = free;
		this.purchased = purchased;
		this.cardCount = cardCount;
		this.status = status;
	}
}
