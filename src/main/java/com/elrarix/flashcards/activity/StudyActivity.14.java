package com.elrarix.flashcards.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.text.ClipboardManager;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import animation.CardAnimations;
import java.util.ArrayList;
import java.util.Locale;

import app.base.BaseActivity;

import common.Session;
import common.Settings2;
import app.settings.AppSettings;
import core.Utils;
import geometry.Bounds;
import geometry.Margins;
import app.card.CardItem;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.Preferences;
import model.StudySettings;
import scaling.Scaler;
import color.ColorValue;

public class StudyActivity extends BaseActivity {
	public class CardHistory {
		public int fullHeight;
		public int totalHeight;
		public int[] lineIds = new int[15];
		public int[] ends = new int[15];
		public boolean hasOverflow;
	}

	private Deck2 session;
	private Deck2 activeDeck;
	private int cardNumber;
	private boolean autoAdvance;
	private boolean autoAdvance2;
	private boolean autoAdvance3;
	private boolean flipping;
	private boolean hasReadme;
	private Bitmap cacheBitmapA;
	
	private int imageWidth;
	private boolean backgroundSet;
	private boolean isEditAllowed;
	private boolean[] ttsReady = new boolean[5];
	private double cardStartTime2;

	private WebView frontVideoWebView;
	private WebView backWebView;
	private int cardIndex;
	private boolean answerShown;
	private boolean cardsLoaded;
	private boolean studyStarted;
	private int savedScrollPosition;
	private TextView contentTextView;
	private TextView accessibilityHint;
	private boolean arrowEligible;
	private ArrayList leftButtons;
	private ArrayList rightButtons;
	private EditText answerInput;
	private EditText backEditor;
	private CardAnimations.CardData cardFace;
	private FrameLayout blackOverlay;
	private StudySettings studySettings;
	private Utils utils;
	private AppSettings appSettings;
	private Preferences preferences;
	private RelativeLayout rootLayout;
	private RelativeLayout frontLayout;
	private RelativeLayout backLayout;
	private ArrayList frontTextViews;
	private ArrayList frontImages;
	private ArrayList answerList;
	private ArrayList backImages;
	
	private void renderCards(int cardType, int fieldPos, int fieldCount, ArrayList<String> fieldValues, ArrayList<Integer> ids, ArrayList fieldFormats,
			ArrayList<String> fontNames, ArrayList<Integer> alignValues, ArrayList<String> textColorValues, int mediaCount, float ratio, boolean render2, CardItem card) {
		RelativeLayout baseLayout = (cardType == 1)? this.frontLayout : this.backLayout;
		WebView webView = (WebView)((cardType == 1)? frontTextViews : answerList).get(fieldPos);
		ImageView imageView = (ImageView)((cardType == 1)? frontImages : backImages).get(fieldPos);
		
		View inputView = (cardType == 1)? answerInput : backEditor;
		int checkMode = fieldCount;
		boolean hasCheckmark = (checkMode != 0);
		boolean hasInputBox = (inputView != null && hasInput(inputView));
		boolean hasHint = (card == null)? false : ((((this.activeDeck.getKind() == 7)? activeDeck : card.getDeck()).getSettings().showsHint()));
		Point displaySize = this.getCardSize();
		int screenWidth = displaySize.x;
		int screenHeight = displaySize.y;
		Margins outerMargins = new Margins(0, 0, 0, 0);
		Margins baseMargins = this.studySettings.getPadding();
		Bounds cardBounds = new Bounds(outerMargins.left + baseMargins.left, outerMargins.top + baseMargins.top,
				screenWidth - (outerMargins.left + baseMargins.left + outerMargins.right + baseMargins.right),
				screenHeight - (outerMargins.top + baseMargins.top + outerMargins.bottom + baseMargins.bottom));
		
		if (fieldPos == 0)
			isEditAllowed = false;
		
		// Side-by-side layout: the first field on the left half, the others on the right half
		if (fieldPos == 0)
			if (hasCheckmark && mediaCount!=0)
				if (cardBounds.width > cardBounds.height)
					if (this.activeDeck.getSettings().getLayoutMode() == 0)
						isEditAllowed = true;
		if (this.isEditAllowed) {
			int imageLeft = (int)((double)cardBounds.width*0.5f);
			if (fieldPos == 0)
				cardBounds.setBounds(cardBounds.x, cardBounds.y, (int)(cardBounds.x + imageLeft - 10)-cardBounds.x, cardBounds.height);
			else
				cardBounds.setBounds((int)(cardBounds.x + imageLeft + 10), cardBounds.y, (int)(cardBounds.right() - (cardBounds.x + imageLeft + 10)), cardBounds.height);
		}
		
		int contentRightDp = utils.toCssPx(cardBounds.width);
		int contentBottomDp = utils.toCssPx(cardBounds.height);
		int padPx;
		if (contentRightDp>500 && contentBottomDp>500)
			padPx = utils.toPx(Scaler.getScaler().interpolate(30, 80, contentRightDp, 500, 1400));
		else
			padPx = utils.toPx(Scaler.getScaler().interpolate(15, 30, contentRightDp, 300, 800));
		Margins textMargins = new Margins(padPx, padPx, 0, 0);
		if (hasHint)
			textMargins.top += utils.toPx(Scaler.getScaler().interpolate(20, 50, contentBottomDp, 500, 1400));
		Bounds fittedBounds = new Bounds(cardBounds.x + textMargins.left, cardBounds.y + textMargins.top,
				cardBounds.width - (textMargins.left + textMargins.right), cardBounds.height - (textMargins.top + textMargins.bottom));
		Margins zeroMargins = new Margins(0, 0, 0, 0);
		Bounds zeroBounds = new Bounds(cardBounds.x + zeroMargins.left, cardBounds.y + zeroMargins.top,
				cardBounds.width - (zeroMargins.left + zeroMargins.right), cardBounds.height - (zeroMargins.top + zeroMargins.bottom));
		if (cardBounds.width > cardBounds.height) {
			zeroBounds.y = 0;
			zeroBounds.height = screenHeight;
		}
		
		if (hasCheckmark) {
			int totalHeight = fittedBounds.height;
			if (!isEditAllowed) {
				if (this.activeDeck.getSettings().getLayoutMode() == 0) {
					int step2 = (int)(((float)totalHeight/fieldCount)*0.92f);
					int lastSize = totalHeight - step2*(fieldCount-1);
					if (fieldPos == 0)
						fittedBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, lastSize);
					else
						fittedBounds.setBounds(fittedBounds.x, (fittedBounds.y + lastSize + (step2*(fieldPos-1))) + utils.toPx(4), fittedBounds.width, step2 - utils.toPx(4));
					zeroBounds.setBounds(fittedBounds.x, fittedBounds.y + 4, fittedBounds.width, fittedBounds.height);
				}
				else {
					float heightTotal = totalHeight*(0.73f - 0.08f*this.activeDeck.getSettings().getLayoutMode());
					int step3 = (int)(heightTotal/(fieldCount-1));
					int firstSize = totalHeight - step3*(fieldCount-1);
					if (fieldPos == 0)
						fittedBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, firstSize);
					else
						fittedBounds.setBounds(fittedBounds.x, (fittedBounds.y + firstSize + (step3*(fieldPos-1))) + utils.toPx(4), fittedBounds.width, step3 - utils.toPx(4));
					zeroBounds.setBounds(fittedBounds.x, fittedBounds.y + 4, fittedBounds.width, fittedBounds.height);
				}
			}
			else if (fieldPos != 0) {
				int half = (int)((float)totalHeight/(fieldCount-1));
				fittedBounds.setBounds(fittedBounds.x, fittedBounds.y + (half*(fieldPos-1)) + 4, fittedBounds.width, half - 4);
				zeroBounds.setBounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, fittedBounds.height);
			}
			if (fieldPos != 0) {
				Button arrowBtn = (Button)((cardType == 1)? leftButtons : rightButtons).get(fieldPos-1);
				LayoutParams arrowBtnLp = (LayoutParams)arrowBtn.getLayoutParams();
				arrowBtnLp.setMargins(fittedBounds.x, fittedBounds.y, screenWidth - fittedBounds.x - fittedBounds.width, 0);
				arrowBtnLp.height = fittedBounds.height;
				arrowBtn.setVisibility(View.VISIBLE);
			}
		}
		else if (hasInputBox) {
			fittedBounds.height = ((LayoutParams)inputView.getLayoutParams()).topMargin - fittedBounds.y;
			zeroBounds.set(fittedBounds);
		}
		
		this.arrowEligible = false;
		int gap2 = (hasCheckmark)? utils.scaleDp(8) : (((fieldValues.size() != 0) && mediaCount != 0)? utils.scaleDp(23) : 0);
		Point scaledSize = new Point(0, 0);
		Bitmap imageBitmap = null;
		boolean isWebVideo = false;
		if (mediaCount != 0) {
			if (!utils.isTextOnly(card.getMediaName(mediaCount-1))) {
				imageBitmap = card.loadImage(mediaCount - 1, zeroBounds.width, zeroBounds.height);
				float adjust = 1.5f * ((float)utils.scaleDp(100)/100f);
				if (fieldValues.size() != 0 && ratio <= 1.0f) {
					scaledSize = new Point((int)(imageBitmap.getWidth()*adjust), (int)(imageBitmap.getHeight()*adjust));
				}
				else {
					scaledSize = new Point((int)(imageBitmap.getWidth()*ratio*adjust), (int)(imageBitmap.getHeight()*ratio*adjust));
				}
				imageWidth = scaledSize.x;
				scaledSize = utils.fitSize(scaledSize, new Point(zeroBounds.width, zeroBounds.height));
			}
			else if (fieldPos == 0) {
				isWebVideo = true;
			}
		}
		CardHistory history = null;
		if (fieldValues.size() != 0) {
			int fieldHeight = fittedBounds.height;
			int baseSize = ((mediaCount==0)? utils.pickSize(60, 68) : utils.pickSize(56, 68));
			if (hasCheckmark && fieldPos != 0)
				baseSize -= utils.pickSize(15, 0);
			if (hasInputBox && !appSettings.applyToAllDecks) {
				baseSize += 8;
			}
			int fontPx = utils.scaleDp(baseSize);
			if ((mediaCount!=0) && !isWebVideo) {
				int imageOffset = zeroBounds.bottom() - scaledSize.y;
				int extra = Math.max(fittedBounds.bottom() + gap2 - imageOffset, 0);
				fieldHeight = fieldHeight - extra;
				if (ratio < 0.5)
					ratio = 0.5f;
				float t = ((ratio>1.2)? 1.2f : ratio);
				float ratioX = 1.5f - t;
				float maxHeightRatio = 0.66f*ratioX;
				int maxHeight = (int)((float)fittedBounds.height*maxHeightRatio);
				if (fieldHeight < maxHeight)
					fieldHeight = maxHeight;
			}
			history = buildLayoutInfo(fieldValues, fieldFormats, fontNames, fittedBounds.width - utils.scaleDp(6), fieldHeight, fontPx, card);
		}
		Bounds textBounds = null;
		Bounds imageBounds = null;
		if (fieldValues.size() != 0) {
			textBounds = new Bounds(fittedBounds.x, fittedBounds.y, fittedBounds.width, history.totalHeight);
		}
		if (mediaCount != 0) {
			int currentY = zeroBounds.y;
			if (fieldValues.size() != 0)
				currentY = textBounds.bottom() + gap2;
			int freeSpace;
			if (isWebVideo) {
				freeSpace = (int)(zeroBounds.height*0.6);
				imageBounds = new Bounds(zeroBounds.x, freeSpace, zeroBounds.width, zeroBounds.bottom() - freeSpace);
			}
			else {
				freeSpace = zeroBounds.bottom() - currentY;
				scaledSize = utils.fitSize(scaledSize, new Point(scaledSize.x, freeSpace));
				imageBounds = new Bounds(zeroBounds.x + zeroBounds.width/2 - scaledSize.x/2, zeroBounds.bottom() - scaledSize.y, scaledSize.x, scaledSize.y);
			}
		}
		int bottomEdge = cardBounds.y + (int)(cardBounds.height*0.2f);
		
		int contentHeight = getContentHeight();
		if (fieldValues.size() != 0) {
			if (!hasHint) {
				int freeVert = (mediaCount==0)? fittedBounds.height : ((imageBounds.y - gap2) - fittedBounds.y);
				if (render2)
					freeVert = contentHeight - fittedBounds.y - ((mediaCount==0)? 0 : gap2 + imageBounds.height);
				if (freeVert > textBounds.height) {
					int topShift = freeVert/2 - textBounds.height/2;
					textBounds.y = fittedBounds.y + topShift;
					if (textBounds.y > bottomEdge)
						if (fieldPos == 0) {
							textBounds.y = bottomEdge;
						}
				}
			}
		}
		if (mediaCount != 0) {
			int availableArea;
			int spaceLabel;
			if (fieldValues.size() == 0)
				spaceLabel = zeroBounds.y;
			else
				spaceLabel = textBounds.bottom() + gap2;
			availableArea = zeroBounds.bottom() - spaceLabel;
			if (render2)
				availableArea = contentHeight - spaceLabel;
			if (availableArea > imageBounds.height) {
				imageBounds.y = spaceLabel + (availableArea - imageBounds.height)/3;
				if (hasHint && fieldValues.size() != 0) {
					int hintTop = textBounds.bottom() + gap2*3;
					if (hintTop < imageBounds.y) {
						imageBounds.y = hintTop;
					}
				}
				if (fieldValues.size() == 0)
					if (imageBounds.y > bottomEdge)
						if (fieldPos == 0) {
							imageBounds.y = bottomEdge;
						}
			}
			else if (render2)
				imageBounds.y = spaceLabel;
		}
		boolean bool_betweenside_1 = (appSettings.pictureAboveText && (fieldValues.size() != 0) && (mediaCount != 0));
		if (bool_betweenside_1) {
			int imageBottom = imageBounds.bottom();
			imageBounds.y = textBounds.y;
			textBounds.setBottom(imageBottom);
			boolean bool3 = (cardBounds.width > cardBounds.height);
			if (bool3)
				if (textBounds.bottom() > fittedBounds.bottom()) {
					textBounds.setBottom(fittedBounds.bottom());
					if (imageBounds.bottom() > textBounds.y) {
						imageBounds.setBottom(textBounds.y);
						if (imageBounds.y < 0)
							imageBounds.setY(0);
					}
				}
        }
		if (fieldValues.size() != 0) {
			if (mediaCount != 0 && !bool_betweenside_1)
				textBounds.setTop(imageBounds.y - 10);
			else
				textBounds.setTop(fittedBounds.bottom());
        }
		String htmlString = null;
		if (fieldValues.size() != 0) {
			if (fieldPos == 0)
				this.arrowEligible = history.hasOverflow;
			htmlString = "";
			for (int k10 = 0; k10 < fieldValues.size(); k10++) {
				int alignTypeValue = alignValues.get(k10);
				boolean useCenterAlign = (alignTypeValue == 0 && (history.ends[k10] <= 5 || (canShowSummary() && fieldPos != 0))) || (alignTypeValue == 2);
				if (useCenterAlign && fieldValues.get(k10).indexOf("<left>") != -1)
					useCenterAlign = false;
				String s_alignment = 
						((useCenterAlign)? "center" : ((alignTypeValue == 3)? "right" : "left"));
				
				String fontVal = fontNames.get(k10);
				String textColor = textColorValues.get(k10);
				int fontSize = (!flipping)? history.lineIds[k10] : utils.toCssPx(history.lineIds[k10]);
				String fieldVal = fieldValues.get(k10);
				if (useCenterAlign && fieldVal.contains("<table style=\"\""))
					fieldVal = fieldVal.replace("<table style=\"\"", "<table style=\"margin: 0px auto;\"");
				int id = ((ids == null)? 0 : ids.get(k10));
				if (textColor.equals(""))
					htmlString += String.format(Locale.US, "<div style='font-size: %dpx; font-family: \"%s\"; text-align: %s;' dir='auto'><text%d>%s</text%d></div>%s", fontSize, DeckUtil.cleanFontName(fontVal), s_alignment, id, fieldVal, id, (fieldValues.size() != k10+1)? "" : "");
				else
					htmlString += String.format(Locale.US, "<div style='color: %s; font-size: %dpx; font-family: \"%s\"; text-align: %s;' dir='auto'><text%d>%s</text%d></div>%s", textColor, fontSize, DeckUtil.cleanFontName(fontVal), s_alignment, id, fieldVal, ((textColor.equals("rgba(255, 255, 255, 0)"))? 0 : id), (fieldValues.size() != k10+1)? "" : "");
				if (appSettings.basicMode)
					if (utils.getAppPackage().equals("com.fillmore.jp.dokugaku")) {
						htmlString = htmlString.replace(String.format(Locale.US, "font-size: %dpx; font-family:", fontSize), String.format(Locale.US, "font-size: %dpx; line-height: %dpx; font-family:", fontSize, (int)(fontSize*1.4f)));
					}
				if (this.contentTextView != null)
					this.contentTextView.setGravity((useCenterAlign)? 0x11 : 0x3);
			}
			int shiftY = textBounds.y - cardBounds.y;
			int shiftX1 = textBounds.x - cardBounds.x;
			int shiftX2 = cardBounds.right() - textBounds.right();
			LayoutParams webLp = (LayoutParams)webView.getLayoutParams();
			webLp.leftMargin = cardBounds.x;
			webLp.rightMargin = screenWidth - cardBounds.right();
			webLp.topMargin = cardBounds.y;
			webLp.height = shiftY + textBounds.height;
			if (hasCheckmark && fieldPos != 0) {
				shiftY = textBounds.y - fittedBounds.y;
				webLp.topMargin = fittedBounds.y;
				webLp.height = shiftY + textBounds.height;
			}
			if (bool_betweenside_1) {
				webLp.topMargin = textBounds.y;
				webLp.height = fittedBounds.bottom() - textBounds.y;
				shiftY = 0;
			}
			if (this.contentTextView != null) {
				LayoutParams lp2 = (LayoutParams)this.contentTextView.getLayoutParams();
				lp2.leftMargin = textBounds.x;
				lp2.topMargin = textBounds.y + shiftY;
				lp2.width = textBounds.width;
				lp2.height = textBounds.height;
			}
			String colorStr = this.studySettings.getTextColor(cardNumber-1).toHex();
			ArrayList<String> headerList = new ArrayList<String>();
			
			if (!hasReadme)
				headerList.add(String.format(Locale.US, "a { color: %s; }", ((this.studySettings.isInverted(cardNumber-1))? "#ffffff" : "#000000")));
			else
				headerList.add(String.format(Locale.US, "a { color: %s; text-decoration: none; }", ((this.studySettings.isInverted(cardNumber-1))? "#5090ff" : "#0000f0")));
			for (String font : fontNames)
				if (font.startsWith("* ")) {
					String path = appSettings.getDataPath() + "Fonts/" + font.substring(2);
					String fontDef = String.format(Locale.US, " @font-face { font-family: \"%s\"; src: url(\"file:%s\"); } ", DeckUtil.cleanFontName(font), path);
					if (!headerList.contains(fontDef))
						headerList.add(fontDef);
				}
			
			if (htmlString.contains("<video"))
				if (htmlString.contains("<video width=\"-1\" "))
					htmlString = htmlString.replace("<video width=\"-1\" ", "<video width=\"" + utils.toCssPx(imageBounds.width) + "\" ");
			autoAdvance3 = (htmlString.contains("<video")) || (htmlString.contains("<iframe")) || (htmlString.contains("<a ")) || ((session.getSettings().getMediaList().size() != 0) || session.hasExtraContent);
			if (session.isRemote && (session.getType() == 101))
				if ((fieldValues.size() < 3) || !fieldValues.get(2).equals("我"))
					autoAdvance3 = false;
			webView.getSettings().setSupportZoom(hasReadme);
			webView.getSettings().setBuiltInZoomControls(hasReadme);
			if (hasReadme) {
				if (session.getSettings().getMediaList().size() != 0) {
					this.cardFace = CardAnimations.buildCardData(session, card, htmlString);
					if (this.cardFace != null)
						htmlString = this.cardFace.html;
				}
				String resolvedPath = (mediaCount == 0)? null : pickCurrentCard().getMediaPath(mediaCount-1, true);
				if (resolvedPath != null) {
					int imgWidth = utils.fitWidth(imageWidth, textBounds.width);
					htmlString += String.format(Locale.US, "<br><center><img width=\"%dpx\" src=\"file:%s\"></center>", (flipping)? utils.toCssPx(imgWidth) : imgWidth, resolvedPath);
				}
				webLp.topMargin = cardBounds.y;
				webLp.height = cardBounds.height;
			}
			final String colorStrF = colorStr;
			if (!flipping)
				htmlString = String.format("<!doctype html>"
						+ "<html id='htmlID'>"
						+ "<head><meta name='viewport' content='target-densitydpi=device-dpi'/>"
						+ "<style type=\"text/css\">%s</style>"
						+ "</head><body id='bodyID' style='background-color: transparent; color: %s; margin-left: %dpx; margin-right: %dpx; margin-top: %dpx; margin-bottom: 0; overflow-wrap: break-word; %s'>"
						+ "<div id='divID'>%s</div>"
						+ "</body></html>", utils.join(headerList, " "), colorStrF, shiftX1, shiftX2, shiftY,
						(!hasReadme || !autoAdvance2)? "" : "user-select: none;",
						htmlString);
			else {
				String fmt2 = "<!doctype html>"
						+ "<html id='htmlID'>"
						+ "<head><meta name='viewport' content='width=device-width, initial-scale=1, user-scalable=" + (hasReadme? "yes" : "no") + "'/>"
						+ "<style type=\"text/css\">%s</style>"
						+ "</head><body id='bodyID' style='background-color: transparent; color: %s; margin-left: %dpx; margin-right: %dpx; margin-top: %dpx; margin-bottom: %dpx; overflow-wrap: break-word; %s'>"
						+ "<div id='divID'>%s</div>"
						+ "</body></html>";
				if ((this.activeDeck != null) && this.activeDeck.getSettings().usesMathJax()) {
					String[] mathJaxFiles = new String[] {"polyfill.min.js", "tex-chtml-full.js"};
					String p_MathJaxSrc = Settings2.getDataPath() + "Temp/" + mathJaxFiles[0];
					String p_MathJaxOut = Settings2.getDataPath() + "Temp/" + mathJaxFiles[1];
					if (!Session.fileExists(p_MathJaxSrc))
						Session.copyAsset("MathJax/" + mathJaxFiles[0], p_MathJaxSrc, true);
					if (!Session.fileExists(p_MathJaxOut))
						Session.copyAsset("MathJax/" + mathJaxFiles[1], p_MathJaxOut, true);
					fmt2 = fmt2.replace("</head>", String.format(Locale.US, "<script src='file://%s'></script><script id='MathJax-script' async src='file://%s'></script></head>", p_MathJaxSrc, p_MathJaxOut));
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setDomStorageEnabled(true);
					webView.getSettings().setAllowFileAccess(true);
				}
				htmlString = String.format(fmt2, utils.join(headerList, " "), colorStrF, utils.toCssPx(shiftX1), utils.toCssPx(shiftX2), utils.toCssPx(shiftY), utils.toCssPx((hasReadme? 30 : 0)),
						(hasReadme && this.autoAdvance2)? "user-select: none;" : "",
						htmlString);
			}
			if (htmlString.contains("<img") && (htmlString.contains(".gif") || htmlString.contains(".GIF")))
				if (webView.getLayerType() == View.LAYER_TYPE_SOFTWARE)
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			autoAdvance = false;
			if (htmlString.contains("<iframe")) {
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadDataWithBaseURL("https://www.google.com", htmlString, "text/html", "UTF-8", null);
				autoAdvance = true;
			}
			else if ((this.activeDeck != null) && this.activeDeck.getSettings().usesMathJax())
				webView.loadDataWithBaseURL("file://" + Settings2.getDataPath(), htmlString, "text/html", "UTF-8", null);
			else if (session.isRemote)
				webView.loadDataWithBaseURL("https://deckhost.example", htmlString, "text/html", "UTF-8", null);
			else
				webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
			webView.setVisibility(View.VISIBLE);
		}
		if ((mediaCount != 0) && !hasReadme)
			if (!isWebVideo) {
				LayoutParams imageLp = (LayoutParams)imageView.getLayoutParams();
				imageLp.leftMargin = imageBounds.x;
				imageLp.rightMargin = screenWidth - (imageLp.leftMargin + imageBounds.width);
				imageLp.topMargin = imageBounds.y;
				imageLp.height = imageBounds.height;
				
				imageView.setImageBitmap(imageBitmap);
				imageView.setVisibility(View.VISIBLE);
			} else {
				WebView videoWebView = (cardType==1)? frontVideoWebView : backWebView;
				if (videoWebView == null) {
					videoWebView = new WebView(this);
					videoWebView.getSettings().setAllowFileAccess(true);
			        videoWebView.setWebChromeClient(new CustomViewChromeClient());
					if (cardType==1)
						frontVideoWebView = videoWebView;
					else
						backWebView = videoWebView;
					videoWebView.setBackgroundColor(0x0ca0a0a0);
					baseLayout.addView(videoWebView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0);
					
					// Full-screen container for videos shown in custom view mode
					if (blackOverlay == null) {
						blackOverlay = new FrameLayout(this);
						blackOverlay.setBackgroundColor(Color.BLACK);
						blackOverlay.setVisibility(View.GONE);
						rootLayout.addView(blackOverlay, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
					}
				}
				LayoutParams videoWebViewLp = (LayoutParams)videoWebView.getLayoutParams();
				videoWebViewLp.rightMargin = screenWidth - (imageBounds.x + imageBounds.width);
				videoWebViewLp.leftMargin = imageBounds.x;
				videoWebViewLp.topMargin = imageBounds.y;
				videoWebViewLp.height = imageBounds.height;
				videoWebView.setVisibility(View.VISIBLE);

				String mediaUrl = card.getMediaName(mediaCount-1);
				boolean isYoutube = mediaUrl.contains("youtube.com");
				boolean isVimeo = mediaUrl.contains("vimeo.com");
				
				String webviewPage = (isYoutube || isVimeo)?
						((!isVimeo)?
						String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><iframe src=\"%s\" frameborder=\"0\" allowfullscreen width=%dpx height=%dpx;></iframe></center></body></html>", mediaUrl, utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height))
						:
						String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><iframe src=\"%s?title=1&byline=0&portrait=0\" frameborder=\"0\" allowfullscreen width=%dpx height=%dpx;></iframe></center></body></html>",
						mediaUrl, utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height))
						)
						: (String.format(Locale.US, "<html><body style=\"background-color: transparent; margin: 0; margin-left: -1px; padding: 0;\"><center><video src=\"file:%s\" controls %s preload=\"auto\" allowfullscreen width=%dpx height=%dpx; /></center></body></html>",
						card.getMediaPath(mediaCount-1, true), (appSettings.autoPlayVideo)? "autoplay" : "", utils.toCssPx(imageBounds.width) + 1, utils.toCssPx(imageBounds.height)));
				videoWebView.getSettings().setJavaScriptEnabled(true);
				enableMediaAutoplay(videoWebView);
				videoWebView.loadDataWithBaseURL("https://www.google.com", webviewPage, "text/html", "UTF-8", null);
			}
		if (!backgroundSet)
			if (fieldValues.size() == 0) {
				if (!backgroundSet)
					baseLayout.setBackgroundColor(this.studySettings.isDarkMode()? 0x0 : this.studySettings.getBackgroundColor(cardNumber-1).toColor());
			}
			else {
				String[] bgColors = CardItem.splitByTag(htmlString, "background-color");
				if ((bgColors.length == 3) && (bgColors[1].length() == 7))
					baseLayout.setBackgroundColor(ColorValue.parse(bgColors[1].substring(1)).toColor());
				else
					baseLayout.setBackgroundColor(this.studySettings.isDarkMode()? 0x0 : this.studySettings.getBackgroundColor(cardNumber-1).toColor());
			}
		if ((preferences.isCopyOnSelect()) && (card != null) && (fieldPos == 0)) {
			String fieldValue = null;
			if (cardIndex <= 8) {
				fieldValue = card.getFieldValue(cardIndex-1);
			}
			if (fieldValue != null) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
		        clipboard.setText(CardItem.stripMarkup(fieldValue, card));
			}
		}
		AccessibilityManager am = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
		if ((am != null) && am.isEnabled())
			if (fieldPos == 0)
				accessibilityHint.setText(CardItem.stripMarkup(((utils.join(fieldValues, "\n")).replace("<br>", "\n")).replace("&nbsp;", " "), null));
	}
}
