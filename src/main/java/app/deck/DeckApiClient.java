/*
 * Client for a remote deck library API. Each public fetch or action method starts a new background
 * thread, builds a Request there, and sends it through execute. execute stamps the user token,
 * action name and client version, posts the request as JSON, and turns the reply into a Response
 * holding either an error or the parsed reply. The Response is then posted to app.mainHandler, so
 * every Callback runs on that handler's thread rather than on the worker. getDeck and
 * postLibraryRequest are the exceptions: they run synchronously on the caller's thread.
 */
package app.deck;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.AppContext;
import data.HttpResponse;

public class DeckApiClient {

	/**
	 * Created lazily by getInstance and reused for every later call.
	 */
	private static DeckApiClient instance;
	/**
	 * Captured once when the class loads; it supplies mainHandler, utils, jsonHelper and network
	 * to the instance methods and to the static nested classes.
	 */
	private static final AppContext app = AppContext.getInstance();
	
	/**
	 * The caller's Code travels as a template together with the count. A count of 0 is left out of
	 * the payload, because toMap treats zero as unset.
	 */
	public void createCodes(final Code code, final int count, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.code = code;
				request.createCodeCount = count;
				final Response response = request("CreateCodes", request);
				// The network call above has already finished on the worker thread, and only the
				// finished Response is handed over. Posting it means onResult runs on the
				// handler's thread, not on the worker.
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Wraps the id in an otherwise new Code so it is sent under the "code" key, as the other code
	 * actions use.
	 */
	public void deleteCode(final int codeId, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				Code code = new Code();
				code.id = codeId;
				request.code = code;
				final Response response = request("DeleteCode", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Same pattern as deleteCode, but the id travels inside a new Deck under the "deck" key.
	 */
	public void deleteDeck(final int deckId, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				Deck deck = new Deck();
				deck.id = deckId;
				request.deck = deck;
				final Response response = request("DeleteDeck", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Both the deck id and the user id ride on the single Deck object; no separate user field is
	 * sent.
	 */
	public void doesDeckForUserExist(final int deckId, final String userId, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				Deck deck = new Deck();
				deck.id = deckId;
				deck.userId = userId;
				request.deck = deck;
				final Response response = request("DoesDeckForUserExist", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Only the group id is set, on a new Group sent under the "group" key.
	 */
	public void getCodesForGroup(final int groupId, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				Group group = new Group();
				group.id = groupId;
				request.group = group;
				final Response response = request("GetCodesForGroup", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Delegates to getDeck on the worker thread, so the same action choice applies: sample wins
	 * over forUpdate.
	 */
	public void fetchDeck(final int deckId, final boolean sample, final boolean forUpdate, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				final Response response = getDeck(deckId, sample, forUpdate);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Copies only the id into a new Group, so no other field of the caller's group is sent.
	 * deviceIdFilter picks the action: when it is set, the device id is added and the WithDeviceId
	 * action is used.
	 */
	public void getDecksInGroup(final Group group, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.group = new Group();
				request.group.id = group.id;
				// Assigned exactly once in each branch, so it is effectively final and the inner
				// Runnable can capture it without a final modifier.
				Response response;
				if (!group.deviceIdFilter) {
					response = request("GetDecksInGroup", request);
				} else {
					request.deviceId = app.utils.getDeviceId();
					response = request("GetDecksInGroupWithDeviceId", request);
				}
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The handoff to the main handler happens inside requestFeaturedDecks, not here.
	 */
	public void fetchFeaturedDecks(final Callback callback) {
		new Thread(() -> {
			requestFeaturedDecks(callback);
		}).start();
	}
	
	public void getQuizGroupNameAndValidate(final QuizResult quizResult, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.quizResult = quizResult;
				// Sets deviceId on the caller's QuizResult object itself. This is safe after the
				// assignment above because toMap only runs later, inside execute, and so
				// serializes the updated object.
				quizResult.deviceId = app.utils.getDeviceId();
				final Response response = request("QuizGetGroupNameAndValidate", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * deckIdList and versionList are passed through unchanged as strings; their format is whatever
	 * the caller builds.
	 */
	public void fetchDownloadInfo(String deckIdList, String versionList, Callback callback) {
		new Thread(() -> {
			requestDownloadInfo(deckIdList, versionList, callback);
		}).start();
	}
	
	/**
	 * Builds the same payload as fetchDownloadInfo and differs only in the action name.
	 */
	public void fetchDownloadInfoLoggedOut(String deckIdList, String versionList, Callback callback) {
		new Thread(() -> {
			requestDownloadInfoLoggedOut(deckIdList, versionList, callback);
		}).start();
	}
	
	public void fetchUploadInfo(Callback callback) {
		new Thread(() -> {
			requestUploadInfo(callback);
		}).start();
	}
	
	/**
	 * Sends no fields of its own; the request carries only what execute adds, including the user
	 * token.
	 */
	public void getOwnedAndRelatedDecks(final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				final Response response = request("GetOwnedAndRelatedDecks", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The action name comes from the caller, so this one method serves any group action that needs
	 * only a Group.
	 */
	public void sendGroupRequest(final String action, final Group group, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.group = group;
				final Response response = request(action, request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The join code string is wrapped in a new Code, and the device id is sent alongside it.
	 */
	public void joinGroupWithCode(final String code, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				Code joinCode = new Code();
				joinCode.code = code;
				request.code = joinCode;
				request.deviceId = app.utils.getDeviceId();
				final Response response = request("JoinGroupWithCode", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Sends the caller's Group unchanged, plus the device id.
	 */
	public void leaveGroupWithCode(final Group group, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.group = group;
				request.deviceId = app.utils.getDeviceId();
				final Response response = request("LeaveGroupWithCode", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * A searchOrderBy of 0 is omitted from the payload by toMap.
	 */
	public void fetchSearchDecks(String searchText, int searchOrderBy, Callback callback) {
		new Thread(() -> {
			requestSearchDecks(searchText, searchOrderBy, callback);
		}).start();
	}
	
	public void updateCode(final Code code, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.code = code;
				final Response response = request("UpdateCode", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	public void uploadDeck(final Deck deck, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.deck = deck;
				final Response response = request("UploadDeck", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Like getQuizGroupNameAndValidate, this writes the device id into the caller's QuizResult
	 * before it is serialized.
	 */
	public void uploadQuizResult(final QuizResult quizResult, final Callback callback) {
		new Thread(new Runnable() {
			public void run() {
				Request request = new Request();
				request.quizResult = quizResult;
				quizResult.deviceId = app.utils.getDeviceId();
				final Response response = request("UploadQuizResult", request);
				app.mainHandler.post(new Runnable() {
					public void run() {
						callback.onResult(response);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The action is chosen by the caller. This is the only path that calls execute with isLibUser
	 * true.
	 */
	public void fetchUser(String action, final User user, final Callback callback) {
		new Thread(() -> {
			requestUser(user, action, callback);
		}).start();
	}
	
	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static DeckApiClient getInstance() {
		if (instance == null) {
			instance = new DeckApiClient();
		}
		return instance;
	}
	
	/**
	 * Runs on the main handler's thread and simply forwards the Response; the other deliver
	 * methods do the same.
	 */
	private static void deliverUser(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestUser(User user, String action, Callback callback) {
		Request request = new Request();
		request.user = user;
		// Passing true routes the post to "/api/LibUser" instead of "/api/Library".
		final Response response = execute(action, request, true);
		app.mainHandler.post(() -> {
			deliverUser(callback, response);
		});
	}
	
	private static void deliverFeaturedDecks(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestFeaturedDecks(Callback callback) {
		Request request = new Request();
		final Response response = request("GetFeaturedDecks", request);
		app.mainHandler.post(() -> {
			deliverFeaturedDecks(callback, response);
		});
	}
	
	private static void deliverDownloadInfo(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestDownloadInfo(String deckIdList, String versionList, Callback callback) {
		Request request = new Request();
		request.deckIdList = deckIdList;
		request.versionList = versionList;
		request.deviceId = app.utils.getDeviceId();
		final Response response = request("GetInfoForDownload", request);
		app.mainHandler.post(() -> {
			deliverDownloadInfo(callback, response);
		});
	}
	
	private static void deliverLoggedOutDownloadInfo(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestDownloadInfoLoggedOut(String deckIdList, String versionList, Callback callback) {
		Request request = new Request();
		request.deckIdList = deckIdList;
		request.versionList = versionList;
		request.deviceId = app.utils.getDeviceId();
		final Response response = request("GetInfoForDownloadLoggedOut", request);
		app.mainHandler.post(() -> {
			deliverLoggedOutDownloadInfo(callback, response);
		});
	}
	
	private static void deliverUploadInfo(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestUploadInfo(Callback callback) {
		Request request = new Request();
		final Response response = request("GetInfoForUpload", request);
		app.mainHandler.post(() -> {
			deliverUploadInfo(callback, response);
		});
	}
	
	private static void deliverSearchResults(Callback callback, Response response) {
		callback.onResult(response);
	}
	
	private void requestSearchDecks(String searchText, int searchOrderBy, Callback callback) {
		Request request = new Request();
		request.searchText = searchText;
		request.searchOrderBy = searchOrderBy;
		final Response response = request("SearchDecks", request);
		app.mainHandler.post(() -> {
			deliverSearchResults(callback, response);
		});
	}
	
	/**
	 * Every action except fetchUser comes through here and so targets the "/api/Library" endpoint.
	 */
	private Response request(String action, Request request) {
		return execute(action, request, false);
	}
	
	private Response execute(String action, Request request, boolean isLibUser) {
		// The token is read fresh from CloudService on each call, so a login change applies to the
		// next request. This replaces any token already on the Request.
		request.userToken = CloudService.getInstance().getUserToken();
		request.action = action;
		// Always 2 and never zero, so toMap always includes it.
		request.clientVersion = 2;
		HashMap rMap = request.toMap();
		AppContext.ErrorBox errorBox = new AppContext.ErrorBox();
		HashMap result = postLibraryRequest(rMap, isLibUser, errorBox);
		Response response = new Response();
		// A transport error takes precedence, and the reply body is then not parsed at all.
		if (errorBox.message != null) {
			response.error = errorBox.message;
		} else {
			Request rsp = Request.fromMap(result);
			// A reply that parses but has no action is rejected. For example, a body of {} yields
			// error "Invalid response from server." with data left null.
			if (rsp.action == null) {
				response.error = "Invalid response from server.";
			} else {
				response.data = rsp;
			} 
		}
		return response;
	}

	/**
	 * execute sets exactly one of the two fields: error on a transport or validation failure, or
	 * data on success.
	 */
	public static class Response {
		public String error;
		public Request data;
    }

	/**
	 * Serves both as the outgoing payload and as the parsed reply. toMap sends only the scalar and
	 * object fields, while fromMap fills the object fields, the arrays and hasDeckInLib.
	 */
	public static class Request {
		
		/**
		 * These raw lists are populated only by fromMap and are never written by toMap. The
		 * element types are Group, Deck, String, GroupDeck, Code and Group, in declaration order.
		 */
		public ArrayList deckArray;
		public ArrayList groupArray;
		public ArrayList memberArray;
		public ArrayList groupDeckArray;
		public ArrayList codeArray;
		public ArrayList groupWithCodeArray;
		
		/**
		 * A group id paired with a deck id, read from the reply's groupDeckArray.
		 */
		public static class GroupDeck {
			public int groupId;
			public int deckId;
			private static GroupDeck fromMap(HashMap map) {
				GroupDeck groupDeck = new GroupDeck();
				groupDeck.groupId = app.jsonHelper.getInt(map, "groupId");
				groupDeck.deckId = app.jsonHelper.getInt(map, "deckId");
				return groupDeck;
			}
		}
		
		public Group group;
		public Deck deck;
		public User user;
		public String userToken;
		public QuizResult quizResult;
		public Code code;
		public String action;
		public String searchText;
		public int searchOrderBy;
		public String deckIdList;
		public String versionList;
		public String deviceId;
		public int createCodeCount;
		/**
		 * Read only from replies; toMap never sends it.
		 */
		public boolean hasDeckInLib;
		public int clientVersion;
		
		/**
		 * Null objects and zero ints are left out, so a real value of 0 for searchOrderBy,
		 * createCodeCount or clientVersion cannot be transmitted. Nested objects are serialized
		 * through their own toMap.
		 */
		private HashMap toMap() {
			HashMap map = new HashMap();
			if (userToken != null) {
				map.put("userToken", userToken);
			}
			if (action != null) {
				map.put("action", action);
			}
			if (user != null) {
				map.put("user", user.toMap());
			}
			if (group != null) {
				map.put("group", group.toMap());
			}
			if (deck != null) {
				map.put("deck", deck.toMap());
			}
			if (code != null) {
				map.put("code", code.toMap());
			}
			if (quizResult != null) {
				map.put("quizResult", quizResult.toMap());
			}
			if (deviceId != null) {
				map.put("deviceId", deviceId);
			}
			if (searchText != null) {
				map.put("searchText", searchText);
			}
			if (searchOrderBy != 0) {
				map.put("searchOrderBy", searchOrderBy);
			}
			if (deckIdList != null) {
				map.put("deckIdList", deckIdList);
			}
			if (versionList != null) {
				map.put("versionList", versionList);
			}
			if (createCodeCount != 0) {
				map.put("createCodeCount", createCodeCount);
			}
			if (clientVersion != 0) {
				map.put("clientVersion", clientVersion);
			}
			return map;
		}
		
		/**
		 * Each list field is created only when its key is present, so a missing key leaves the
		 * field null rather than an empty list. The user, group and deck fields get whatever User,
		 * Group and Deck fromMap return for a missing key.
		 */
		private static Request fromMap(HashMap map) {
			Request request = new Request();
			request.userToken = app.jsonHelper.getString(map, "userToken");
			request.action = app.jsonHelper.getString(map, "action");
			request.user = User.fromMap(app.jsonHelper.getMap(map, "user"));
			request.group = Group.fromMap(app.jsonHelper.getMap(map, "group"));
			request.deck = Deck.fromMap(app.jsonHelper.getMap(map, "deck"));

			ArrayList arr = app.jsonHelper.getList(map, "groupArray");
			if (arr != null) {
				request.groupArray = new ArrayList();
				// The cast is unchecked, so an element that is not a HashMap throws
				// ClassCastException during this loop.
				for (HashMap m2 : (ArrayList<HashMap>) arr) {
					Group group = Group.fromMap(m2);
					request.groupArray.add(group);
				}
			}
			arr = app.jsonHelper.getList(map, "deckArray");
			if (arr != null) {
				request.deckArray = new ArrayList();
				for (HashMap m2 : (ArrayList<HashMap>) arr) {
					Deck deck = Deck.fromMap(m2);
					request.deckArray.add(deck);
				}
			}
			// The member list is taken as plain strings, with no per-element conversion.
			request.memberArray = app.jsonHelper.getStringList(map, "memberArray");
			arr = app.jsonHelper.getList(map, "groupDeckArray");
			if (arr != null) {
				request.groupDeckArray = new ArrayList();
				for (HashMap m2 : (ArrayList<HashMap>) arr) {
					GroupDeck groupDeck = GroupDeck.fromMap(m2);
					request.groupDeckArray.add(groupDeck);
				}
			}
			arr = app.jsonHelper.getList(map, "codeArray");
			if (arr != null) {
				request.codeArray = new ArrayList();
				for (HashMap m2 : (ArrayList<HashMap>) arr) {
					Code code = Code.fromMap(m2);
					request.codeArray.add(code);
				}
			}
			arr = app.jsonHelper.getList(map, "groupWithCodeArray");
			if (arr != null) {
				request.groupWithCodeArray = new ArrayList();
				for (HashMap m2 : (ArrayList<HashMap>) arr) {
					Group group = Group.fromMap(m2);
					request.groupWithCodeArray.add(group);
				}
			}
			request.hasDeckInLib = app.jsonHelper.getBoolean(map, "hasDeckInLib");
			return request;
		}
	}

	/**
	 * The single hook each async method calls exactly once with its Response, on the main
	 * handler's thread.
	 */
	public static abstract class Callback {
		public abstract void onResult(Response response);
	}
	
	// Posts the map as JSON; a transport error message, if any, is stored in errorBox.
	public HashMap postLibraryRequest(HashMap map, boolean isLibUser, AppContext.ErrorBox errorBox) {
		// With isLibUser true the URL is the base URL followed by "/api/LibUser"; otherwise it is
		// the base URL followed by "/api/Library".
		String url = app.network.getBaseUrl() + "/api/" + (isLibUser ? "LibUser" : "Library");
		String json = app.jsonHelper.toJson(map);
		HttpResponse response = app.network.post(url, json);
		// Copied even when null, so the box ends up reflecting only this call's outcome.
		errorBox.message = response.error;
		return response.json;
	}
	
	/**
	 * Runs synchronously and blocks the calling thread; fetchDeck is the async wrapper. Action
	 * precedence is sample, then forUpdate, then plain. For example, sample=false and
	 * forUpdate=true sends "GetDeckForUpdate", and sample=true always sends "GetDeckSample". The
	 * device id is always included.
	 */
	public Response getDeck(int deckId, boolean sample, boolean forUpdate) {
		Request request = new Request();
		Deck deck = new Deck();
		deck.id = deckId;
		request.deck = deck;
		request.deviceId = app.utils.getDeviceId();
		return request(sample ? "GetDeckSample" : forUpdate ? "GetDeckForUpdate" : "GetDeck", request);
	}
}
