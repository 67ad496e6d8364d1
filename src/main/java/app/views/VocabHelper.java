/*
 * Holds the static logic behind vocab decks: word tables that load on first use, the text and HTML
 * for card fields, tone colouring, conversion of tone digits to tone marks, splitting of
 * run-together pinyin, search filtering and sorting, and the update and sync calls to the vocab
 * server. A CardItem points into the cards or wordEntries list by a 1-based slot, and the deck
 * type picks the list: type 1 reads WordCard and type 2 reads WordEntry. A search enters through
 * applyFilter. That method uses needsSave to mark the cards still in play and narrows or scores
 * them through narrowFilter or searchMatch. It then sorts filteredCards with a comparator that
 * reads the reviewed or buried flags and the scores those passes left on the cards. Update results
 * and sync endings are posted back through the utils handler, and all code shares the static
 * AppFacade and the tone tables filled in the static initializer.
 */
package app.views;

import android.app.Activity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import app.card.CardItem;
import app.card.Deck2;
import app.card.DeckUtil;
import app.card.DeckConfig;
import app.card.DeckStyle;
import app.settings.AppFacade;
import app.settings.AppUtils;
import app.card.SyncManager;
import com.elrarix.flashcards.features.sync.SyncUploader;
import com.elrarix.flashcards.features.wordlist.WordListState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import listener.ConfirmListener;
import callback.ResultCallback;

import app.util.ColorValue;
import data.HttpResponse;

/**
 * Every member, nested classes included, is static, so the class is never instantiated and its
 * caches live as long as the class stays loaded.
 */
public abstract class VocabHelper {
    public static boolean loadComplete;
    /**
     * Cache of WordCard objects for type-1 decks, filled once by getCards; a card item with slot s
     * reads index s - 1.
     */
    static private ArrayList cards;
    /**
     * Cache of WordEntry objects for type-2 decks, filled once by getWordEntries; also indexed by
     * slot - 1 and by childId - 1 in appendHierarchy.
     */
    static private ArrayList wordEntries;
    /**
     * Maps each entry's word to its WordEntry, rebuilt together with wordEntries; when two entries
     * share a word, the later one in the list wins.
     */
    static private HashMap entriesByTraditional;
    /**
     * Maps a bare vowel, lower or upper case, to five forms: the marks for tones 1 to 4 at indexes
     * 0 to 3, and the unmarked vowel at index 4 for tone 5.
     */
    static private HashMap toneVariants = new HashMap<>();
    /**
     * Used as a set of toneless syllables: keys only, every value null, queried with containsKey
     * by isSyllable.
     */
    static private HashMap pinyinSyllables = new HashMap<>();
    /**
     * Kept in step with the stored "DevSyncTocfl" int: read at class load and written back by
     * setDevSyncTocfl.
     */
    public static boolean devSyncTocfl;
    /**
     * Must stay above the static block, because static initializers run in source order and that
     * block already calls settings.utils.
     */
    static private AppFacade settings = AppFacade.getInstance();

    /**
     * Payload of a user's report about one card, sent nested inside SyncData by submitFeedback.
     */
    public static class Feedback {
        public int deckId;
        public int cardId;
        public String userFeedback;
        public String deckName;
        public String traditional;
        public String pinyin;
        public String english;
        public String deviceId;
        public Date submitDate;

        /**
         * Produces the server-side key names; DeckId and CardId always go in, even when 0, while
         * null strings and a null date are left out instead of being sent as null.
         */
        public HashMap toMap() {
            HashMap map = new HashMap();
            map.put("DeckId", this.deckId);
            map.put("CardId", this.cardId);
            if (this.userFeedback != null)
                map.put("UserFeedback", this.userFeedback);
            if (this.deckName != null)
                map.put("DeckName", this.deckName);
            if (this.traditional != null)
                map.put("Traditional", this.traditional);
            if (this.pinyin != null)
                map.put("Pinyin", this.pinyin);
            if (this.english != null)
                map.put("English", this.english);
            if (this.deviceId != null)
                map.put("DeviceId", this.deviceId);
            // The date goes out as the string formatDate returns, not as a Date object.
            if (this.submitDate != null)
                map.put("SubmitDate", settings.utils.formatDate(this.submitDate));
            return map;
        }
    }

    /**
     * Serves as both the update request and the parsed reply: toMap writes only the request fields
     * and fromMap reads only the reply fields, so a round trip does not copy every field.
     */
    public static class SyncData {
        public String sourceAction;
        public String installedIds;
        public int wordListId;
        public long lastSyncDate;
        public boolean hasUpdate;
        public ArrayList vocabList;
        public ArrayList charList;
        public ArrayList sentenceList;
        public ArrayList wordListArray;
        public long currentServerDate;
        public boolean onlyIfNoUpdate;
        public boolean hasWordListUpdate;
        public Feedback feedback;

        /**
         * Zero and null values stand for unset and are omitted, so a request with lastSyncDate 0
         * sends no LastSyncServerDate at all.
         */
        public HashMap toMap() {
            HashMap map = new HashMap();
            if (this.sourceAction != null)
                map.put("Action", this.sourceAction);
            if (this.installedIds != null)
                map.put("InstalledWordListIdList", this.installedIds);
            if (this.wordListId != 0)
                map.put("WordListId", this.wordListId);
            if (this.lastSyncDate != 0)
                map.put("LastSyncServerDate", this.lastSyncDate);
            // Sent on every request, true or false, unlike the optional keys above.
            map.put("OnlyIfNoWordListUpdate", this.onlyIfNoUpdate);
            if (this.feedback != null)
                map.put("Feedback", this.feedback.toMap());
            return map;
        }

        /**
         * Each list key that is absent leaves its field null, not empty, so callers can tell no
         * data from an empty list.
         */
        public static SyncData fromMap(HashMap map) {
            SyncData newData = new SyncData();
            newData.sourceAction = settings.utils.getMapString(map, "Action");
            newData.installedIds = settings.utils.getMapString(map, "InstalledWordListIdList");
            newData.wordListId = settings.utils.getMapInt(map, "WordListId");
            newData.lastSyncDate = settings.utils.getMapLong(map, "LastSyncServerDate");
            newData.hasUpdate = settings.utils.getMapBool(map, "HasUpdate");
            newData.hasWordListUpdate = settings.utils.getMapBool(map, "HasWordListUpdate");
            // Elements are cast to HashMap; a reply whose array holds anything else fails with
            // ClassCastException in the loop.
            ArrayList vocabArray = settings.utils.getMapList(map, "VocabArray");
            if (vocabArray != null) {
                newData.vocabList = new ArrayList();
                for (HashMap vocabMap : (ArrayList<HashMap>) vocabArray)
                    newData.vocabList.add(VocabEntry.fromMap(vocabMap));
            }
            ArrayList charArray = settings.utils.getMapList(map, "CharArray");
            if (charArray != null) {
                newData.charList = new ArrayList();
                for (HashMap charMap : (ArrayList<HashMap>) charArray)
                    newData.charList.add(CharEntry.fromMap(charMap));
            }
            ArrayList sentcArray = settings.utils.getMapList(map, "SentcArray");
            if (sentcArray != null) {
                newData.sentenceList = new ArrayList();
                for (HashMap sentcMap : (ArrayList<HashMap>) sentcArray)
                    newData.sentenceList.add(SentenceEntry.fromMap(sentcMap));
            }
            ArrayList wordListArr = settings.utils.getMapList(map, "WordListArray");
            if (wordListArr != null) {
                newData.wordListArray = new ArrayList();
                for (HashMap wordListMap : (ArrayList<HashMap>) wordListArr)
                    newData.wordListArray.add(WordListItem.fromMap(wordListMap));
            }
            // The server's own clock value, stored by UpdateTask as the next lastSyncDate.
            newData.currentServerDate = settings.utils.getMapLong(map, "CurrentServerDate");
            return newData;
        }
    }

    public static class WordListItem {
        public int id;
        public int deckId;
        public String name;
        public String shortName;
        public String desc;
        public String group;
        public int version;
        public String fileName;
        public int sortOrder;
        public boolean active;
        public String text;

        /**
         * Copies each key through the shared map getters, so a missing key yields whatever those
         * getters return for absent values.
         */
        public static WordListItem fromMap(HashMap map) {
            WordListItem newItem = new WordListItem();
            newItem.id = settings.utils.getMapInt(map, "Id");
            newItem.deckId = settings.utils.getMapInt(map, "DeckId");
            newItem.name = settings.utils.getMapString(map, "Name");
            newItem.shortName = settings.utils.getMapString(map, "ShortName");
            newItem.desc = settings.utils.getMapString(map, "Desc");
            newItem.group = settings.utils.getMapString(map, "Group");
            newItem.version = settings.utils.getMapInt(map, "Version");
            newItem.fileName = settings.utils.getMapString(map, "FileName");
            newItem.sortOrder = settings.utils.getMapInt(map, "SortOrder");
            newItem.active = settings.utils.getMapBool(map, "Active");
            newItem.text = settings.utils.getMapString(map, "Text");
            return newItem;
        }
    }

    public static class VocabEntry {
        public int id;
        public String traditional;
        public String pinyin;
        public String english;
        public String posLevelTocfl;
        public String otherPinyin;
        public String relatedVocab;
        public String altTts;
        public Date modifiedDate;

        public static VocabEntry fromMap(HashMap map) {
            VocabEntry newEntry = new VocabEntry();
            newEntry.id = settings.utils.getMapInt(map, "Id");
            newEntry.traditional = settings.utils.getMapString(map, "Traditional");
            newEntry.pinyin = settings.utils.getMapString(map, "Pinyin");
            newEntry.english = settings.utils.getMapString(map, "English");
            newEntry.posLevelTocfl = settings.utils.getMapString(map, "PosLevelTocfl");
            newEntry.otherPinyin = settings.utils.getMapString(map, "OtherPinyin");
            newEntry.relatedVocab = settings.utils.getMapString(map, "RelatedVocab");
            newEntry.altTts = settings.utils.getMapString(map, "AltTTS");
            // The date arrives as a string and is parsed by the shared utils; the other entry
            // parsers below read it the same way.
            newEntry.modifiedDate = settings.utils.parseDate(settings.utils.getMapString(map, "ModifiedDate"));
            return newEntry;
        }
    }

    public static class CharEntry {
        public int id;
        public String traditional;
        public String pinyinList;
        public String english;
        public String etymology;
        public String partList;
        public String altTts;
        public Date modifiedDate;

        public static CharEntry fromMap(HashMap map) {
            CharEntry newEntry = new CharEntry();
            newEntry.id = settings.utils.getMapInt(map, "Id");
            newEntry.traditional = settings.utils.getMapString(map, "Traditional");
            newEntry.pinyinList = settings.utils.getMapString(map, "PinyinList");
            newEntry.english = settings.utils.getMapString(map, "English");
            newEntry.etymology = settings.utils.getMapString(map, "Etymology");
            newEntry.partList = settings.utils.getMapString(map, "PartList");
            newEntry.altTts = settings.utils.getMapString(map, "AltTTS");
            newEntry.modifiedDate = settings.utils.parseDate(settings.utils.getMapString(map, "ModifiedDate"));
            return newEntry;
        }
    }

    public static class SentenceEntry {
        public int id;
        public String traditional;
        public String pinyin;
        public String english;
        public String grammar;
        public String altTts;
        public Date modifiedDate;

        public static SentenceEntry fromMap(HashMap map) {
            SentenceEntry newEntry = new SentenceEntry();
            newEntry.id = settings.utils.getMapInt(map, "Id");
            newEntry.traditional = settings.utils.getMapString(map, "Traditional");
            newEntry.pinyin = settings.utils.getMapString(map, "Pinyin");
            newEntry.english = settings.utils.getMapString(map, "English");
            newEntry.grammar = settings.utils.getMapString(map, "Grammar");
            newEntry.altTts = settings.utils.getMapString(map, "AltTTS");
            newEntry.modifiedDate = settings.utils.parseDate(settings.utils.getMapString(map, "ModifiedDate"));
            return newEntry;
        }
    }

    // ----------------------------------------------------------------------------

    static {
        // List order is fixed by convertToToneMarks, which indexes each list with the tone digit
        // minus '1'.
        toneVariants.put("a", new ArrayList<String>(Arrays.asList("ā", "á", "ǎ", "à", "a")));
        toneVariants.put("e", new ArrayList<String>(Arrays.asList("ē", "é", "ě", "è", "e")));
        toneVariants.put("i", new ArrayList<String>(Arrays.asList("ī", "í", "ǐ", "ì", "i")));
        toneVariants.put("o", new ArrayList<String>(Arrays.asList("ō", "ó", "ǒ", "ò", "o")));
        toneVariants.put("u", new ArrayList<String>(Arrays.asList("ū", "ú", "ǔ", "ù", "u")));
        toneVariants.put("ü", new ArrayList<String>(Arrays.asList("ǖ", "ǘ", "ǚ", "ǜ", "ü")));
        toneVariants.put("A", new ArrayList<String>(Arrays.asList("Ā", "Á", "Ǎ", "À", "A")));
        toneVariants.put("E", new ArrayList<String>(Arrays.asList("Ē", "É", "Ě", "È", "E")));
        toneVariants.put("I", new ArrayList<String>(Arrays.asList("Ī", "Í", "Ǐ", "Ì", "I")));
        toneVariants.put("O", new ArrayList<String>(Arrays.asList("Ō", "Ó", "Ǒ", "Ò", "O")));
        toneVariants.put("U", new ArrayList<String>(Arrays.asList("Ū", "Ú", "Ǔ", "Ù", "U")));
        toneVariants.put("Ü", new ArrayList<String>(Arrays.asList("Ǖ", "Ǘ", "Ǚ", "Ǜ", "Ü")));
        // The comma-separated list is split once at class load; only a membership test is needed,
        // so values stay null.
        for (String syllable : "a,ai,an,ang,ao,ba,bai,ban,bang,bao,bei,ben,beng,bi,bian,biao,bie,bin,bing,bo,bu,ca,cai,can,cang,cao,ce,cen,ceng,cha,chai,chan,chang,chao,che,chen,cheng,chi,chong,chou,chu,chua,chuai,chuan,chuang,chui,chun,chuo,ci,cong,cou,cu,cuan,cui,cun,cuo,da,dai,dan,dang,dao,de,dei,den,deng,di,dia,dian,diao,die,ding,diu,dong,dou,du,duan,dui,dun,duo,e,ei,en,eng,er,fa,fan,fang,fei,fen,feng,fo,fou,fu,ga,gai,gan,gang,gao,ge,gei,gen,geng,gong,gou,gu,gua,guai,guan,guang,gui,gun,guo,ha,hai,han,hang,hao,he,hei,hen,heng,hong,hou,hu,hua,huai,huan,huang,hui,hun,huo,ji,jia,jian,jiang,jiao,jie,jin,jing,jiong,jiu,ju,juan,jue,jun,ka,kai,kan,kang,kao,ke,kei,ken,keng,kong,kou,ku,kua,kuai,kuan,kuang,kui,kun,kuo,la,lai,lan,lang,lao,le,lei,leng,li,lia,lian,liang,liao,lie,lin,ling,liu,long,lou,lu,lü,luan,lüe,lun,luo,ma,mai,man,mang,mao,me,mei,men,meng,mi,mian,miao,mie,min,ming,miu,mo,mou,mu,na,nai,nan,nang,nao,ne,nei,nen,neng,ni,nian,niang,niao,nie,nin,ning,niu,nong,nou,nu,nü,nuan,nüe,nun,nuo,o,ou,pa,pai,pan,pang,pao,pei,pen,peng,pi,pian,piao,pie,pin,ping,po,pou,pu,qi,qia,qian,qiang,qiao,qie,qin,qing,qiong,qiu,qu,quan,que,qun,ran,rang,rao,re,ren,reng,ri,rong,rou,ru,rua,ruan,rui,run,ruo,sa,sai,san,sang,sao,se,sen,seng,sha,shai,shan,shang,shao,she,shei,shen,sheng,shi,shou,shu,shua,shuai,shuan,shuang,shui,shun,shuo,si,song,sou,su,suan,sui,sun,suo,ta,tai,tan,tang,tao,te,tei,teng,ti,tian,tiao,tie,ting,tong,tou,tu,tuan,tui,tun,tuo,wa,wai,wan,wang,wei,wen,weng,wo,wu,xi,xia,xian,xiang,xiao,xie,xin,xing,xiong,xiu,xu,xuan,xue,xun,ya,yan,yang,yao,ye,yi,yin,ying,yong,you,yu,yuan,yue,yun,za,zai,zan,zang,zao,ze,zei,zen,zeng,zha,zhai,zhan,zhang,zhao,zhe,zhei,zhen,zheng,zhi,zhong,zhou,zhu,zhua,zhuai,zhuan,zhuang,zhui,zhun,zhuo,zi,zong,zou,zu,zuan,zui,zun,zuo".split(","))
            pinyinSyllables.put(syllable, null);
        // Any stored value other than 0 turns the flag on.
        devSyncTocfl = settings.utils.getInt("DevSyncTocfl") != 0;
    }

    /**
     * Orders search results after a Latin-text search that showed reviewed (meaning) matches.
     * Reviewed cards come first. Among them, higher score or matchCount comes first, then cards
     * with a level or word-list entry, then a lower sort key. Last comes a per-setting score field
     * in ascending order.
     */
    private static class ScoreComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCards((CardItem) object1, (CardItem) object2);
        }

        public int compareCards(CardItem card1, CardItem card2) {
            // Returning -1 when only card1 is reviewed moves reviewed cards ahead of the rest.
            if (card1.isReviewed() != card2.isReviewed()) { // one has been reviewed and not other
                if (card1.isReviewed())
                    return -1;
                else
                    return 1;
            } else if (card1.isReviewed() || card2.isReviewed()) { // both have been reviewed
                // Only card1's deck type is checked, so both cards must come from the same deck;
                // unreviewed pairs and type-3 pairs fall through to 0.
                if (card1.getDeck().getType() == 1) {
                    // Slots are 1-based, hence the - 1; a slot of 0 would throw
                    // IndexOutOfBoundsException.
                    WordCard wordCard1 = (WordCard) getCards().get(card1.getSlot() - 1);
                    WordCard wordCard2 = (WordCard) getCards().get(card2.getSlot() - 1);
                    if (wordCard1.score != wordCard2.score) { // scores not same
                        if (wordCard1.score > wordCard2.score) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else {
                        // A card counts as listed when either level field is non-zero or it has at
                        // least one word-list entry; a null list counts the same as an empty one.
                        boolean hasTocfl1 = wordCard1.levelA != 0 || wordCard1.levelB != 0 || card1.wordListEntries != null && card1.wordListEntries.size() != 0;
                        boolean hasTocfl2 = wordCard2.levelA != 0 || wordCard2.levelB != 0 || card2.wordListEntries != null && card2.wordListEntries.size() != 0;
                        if (hasTocfl1 != hasTocfl2) {
                            if (!hasTocfl1) {
                                return 1;
                            } else {
                                return -1;
                            }
                        } else {
                            // A lower sort key sorts first here, while a higher score sorted first
                            // above.
                            if (wordCard1.getSortKey() != wordCard2.getSortKey()) {
                                if (wordCard1.getSortKey() < wordCard2.getSortKey())
                                    return -1;
                                else
                                    return 1;
                            } else {
                                // The etymology setting picks scoreB, otherwise scoreA; this is
                                // read for every comparison, so a change of setting between
                                // comparisons could give an inconsistent order.
                                short index1 = settings.controller.getSettings().isShowEtymology() ? wordCard1.scoreB : wordCard1.scoreA;
                                short index2 = settings.controller.getSettings().isShowEtymology() ? wordCard2.scoreB : wordCard2.scoreA;
                                if (index1 < index2)
                                    return -1;
                                else if (index1 > index2)
                                    return 1;
                            }
                        }
                    }
                } else if (card1.getDeck().getType() == 2) {
                    // Type-2 cards rank by how many query words their meaning contained, as
                    // counted by searchMatch.
                    WordEntry item1 = (WordEntry) getWordEntries().get(card1.getSlot() - 1);
                    WordEntry item2 = (WordEntry) getWordEntries().get(card2.getSlot() - 1);
                    // A higher matchCount sorts first, e.g. an entry matching both words of "red
                    // apple" (2) before one matching a single word (1).
                    if (item1.matchCount != item2.matchCount) { // match counts not same
                        if (item1.matchCount > item2.matchCount) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else {
                        boolean hasLevel1 = item1.levelA != 0 || item1.levelB != 0 || card1.wordListEntries != null && card1.wordListEntries.size() != 0;
                        boolean hasLevel2 = item2.levelA != 0 || item2.levelB != 0 || card2.wordListEntries != null && card2.wordListEntries.size() != 0;
                        if (hasLevel1 != hasLevel2) {
                            if (!hasLevel1)
                                return 1;
                            else
                                return -1;
                        } else {
                            // The traditional setting picks which script's sort key decides the
                            // order, lower first.
                            short index1 = settings.controller.getSettings().isTraditional() ? item1.getSortKeyTrad() : item1.getSortKeySimp();
                            short index2 = settings.controller.getSettings().isTraditional() ? item2.getSortKeyTrad() : item2.getSortKeySimp();
                            if (index1 != index2) {
                                if (index1 < index2)
                                    return -1;
                                else
                                    return 1;
                            } else {
                                // The final tie-break picks scoreB with etymology on, else scoreC
                                // for traditional, else scoreA, in ascending order.
                                index1 = settings.controller.getSettings().isShowEtymology() ? item1.scoreB :
                                        settings.controller.getSettings().isTraditional() ? item1.scoreC : item1.scoreA;
                                index2 = settings.controller.getSettings().isShowEtymology() ? item2.scoreB :
                                        settings.controller.getSettings().isTraditional() ? item2.scoreC : item2.scoreA;
                                if (index1 > index2)
                                    return 1;
                                else if (index1 < index2)
                                    return -1;
                            }
                        }
                    }
                }
            }
            // Equal cards return 0, and because Collections.sort is stable they keep their earlier
            // relative order.
            return 0;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    private static class RecallComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCards((CardItem) object1, (CardItem) object2);
        }

        /**
         * Used after a Chinese-character search (narrowFilter), where buried marks a match. Buried
         * cards come first. Among type-1 cards, level or word-list membership is tested before
         * rank, the reverse of RankComparator.
         */
        public int compareCards(CardItem card1, CardItem card2) {
            // Buried cards are the matches here, so they go to the front.
            if (card1.isBuried() != card2.isBuried()) {  // one has been buried and not other
                if (card1.isBuried())
                    return -1;
                else
                    return 1;
            } else if (card1.isBuried() || card2.isBuried()) { // both have been buried
                // Type-2 pairs return 0 and keep their order; applyFilter never calls this
                // comparator for type 2 anyway.
                if (card1.getDeck().getType() == 1) {
                    WordCard wordCard1 = (WordCard) getCards().get(card1.getSlot() - 1);
                    WordCard wordCard2 = (WordCard) getCards().get(card2.getSlot() - 1);
                    // Membership is tested before rank, so a listed card with rank 0 still sorts
                    // ahead of an unlisted exact match of rank 2.
                    boolean hasTocfl1 = wordCard1.levelA != 0 || wordCard1.levelB != 0 || card1.wordListEntries != null && card1.wordListEntries.size() != 0;
                    boolean hasTocfl2 = wordCard2.levelA != 0 || wordCard2.levelB != 0 || card2.wordListEntries != null && card2.wordListEntries.size() != 0;
                    if (hasTocfl1 != hasTocfl2) {
                        if (!hasTocfl1)
                            return 1;
                        else
                            return -1;
                    }

                    // Ranks come from narrowFilter: 2 for an exact match, 1 for a prefix match, 0
                    // for a match elsewhere in the word; higher goes first.
                    if (wordCard1.rank != wordCard2.rank) { // ranks not same
                        if (wordCard1.rank > wordCard2.rank) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else {
                        if (wordCard1.getSortKey() != wordCard2.getSortKey()) {
                            if (wordCard1.getSortKey() < wordCard2.getSortKey())
                                return -1;
                            else
                                return 1;
                        } else {
                            short index1 = settings.controller.getSettings().isShowEtymology() ? wordCard1.scoreB : wordCard1.scoreA;
                            short index2 = settings.controller.getSettings().isShowEtymology() ? wordCard2.scoreB : wordCard2.scoreA;
                            if (index1 > index2)
                                return 1;
                            else if (index1 < index2)
                                return -1;
                        }
                    }
                } else if (card1.getDeck().getType() == 2) {
                    // Type-2 cards are left unordered here.
                    return 0;
                }
            }
            return 0;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    private static class RankComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCards((CardItem) object1, (CardItem) object2);
        }

        /**
         * Used after a Latin-text search that showed pinyin matches (buried cards), or when no
         * card matched. Buried cards come first. Type-1 cards then sort by rank from searchMatch,
         * and type-2 cards by their pinyin score.
         */
        public int compareCards(CardItem card1, CardItem card2) {
            if (card1.isBuried() != card2.isBuried()) {  // one has been buried and not other
                if (card1.isBuried())
                    return -1;
                else
                    return 1;
            } else if (card1.isBuried() || card2.isBuried()) { // both have been buried
                if (card1.getDeck().getType() == 1) {
                    WordCard wordCard1 = (WordCard) getCards().get(card1.getSlot() - 1);
                    WordCard wordCard2 = (WordCard) getCards().get(card2.getSlot() - 1);
                    // Rank is the pinyin-position score built in searchMatch, e.g. 23 for "ni hao"
                    // against ni3 hao3, so a closer match sorts first.
                    if (wordCard1.rank != wordCard2.rank) { // ranks not same
                        if (wordCard1.rank > wordCard2.rank) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else {
                        boolean hasTocfl1 = wordCard1.levelA != 0 || wordCard1.levelB != 0 || card1.wordListEntries != null && card1.wordListEntries.size() != 0;
                        boolean hasTocfl2 = wordCard2.levelA != 0 || wordCard2.levelB != 0 || card2.wordListEntries != null && card2.wordListEntries.size() != 0;
                        if (hasTocfl1 != hasTocfl2) {
                            if (!hasTocfl1)
                                return 1;
                            else
                                return -1;
                        } else {
                            if (wordCard1.getSortKey() != wordCard2.getSortKey()) {
                                if (wordCard1.getSortKey() < wordCard2.getSortKey())
                                    return -1;
                                else
                                    return 1;
                            } else {
                                short index1 = settings.controller.getSettings().isShowEtymology() ? wordCard1.scoreB : wordCard1.scoreA;
                                short index2 = settings.controller.getSettings().isShowEtymology() ? wordCard2.scoreB : wordCard2.scoreA;
                                if (index1 > index2)
                                    return 1;
                                else if (index1 < index2)
                                    return -1;
                            }
                        }
                    }
                } else if (card1.getDeck().getType() == 2) {
                    // For type 2 the score is 2 for a toned pinyin prefix match and 1 for a looser
                    // one, higher first.
                    WordEntry item1 = (WordEntry) getWordEntries().get(card1.getSlot() - 1);
                    WordEntry item2 = (WordEntry) getWordEntries().get(card2.getSlot() - 1);
                    if (item1.score != item2.score) { // scores not same
                        if (item1.score > item2.score) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else {
                        boolean hasLevel1 = item1.levelA != 0 || item1.levelB != 0 || card1.wordListEntries != null && card1.wordListEntries.size() != 0;
                        boolean hasLevel2 = item2.levelA != 0 || item2.levelB != 0 || card2.wordListEntries != null && card2.wordListEntries.size() != 0;
                        if (hasLevel1 != hasLevel2) {
                            if (!hasLevel1)
                                return 1;
                            else
                                return -1;
                        } else {
                            short index1 = settings.controller.getSettings().isTraditional() ? item1.getSortKeyTrad() : item1.getSortKeySimp();
                            short index2 = settings.controller.getSettings().isTraditional() ? item2.getSortKeyTrad() : item2.getSortKeySimp();
                            if (index1 != index2) {
                                if (index1 < index2)
                                    return -1;
                                else
                                    return 1;
                            } else {
                                index1 = settings.controller.getSettings().isShowEtymology() ? item1.scoreB :
                                        settings.controller.getSettings().isTraditional() ? item1.scoreC : item1.scoreA;
                                index2 = settings.controller.getSettings().isShowEtymology() ? item2.scoreB :
                                        settings.controller.getSettings().isTraditional() ? item2.scoreC : item2.scoreA;
                                if (index1 > index2)
                                    return 1;
                                else if (index1 < index2)
                                    return -1;
                            }
                        }
                    }
                }
            }
            return 0;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------

    public static String getColumnText(Deck2 deck, CardItem cardItem, int slotNum) {
        // Picks the plain text for a list cell by slot: 0 is the characters, 1 is pinyin with tone
        // marks, 2 is the meaning; any other slot or deck type returns null.
        if (deck.getType() == 1) {
            WordCard card = (WordCard) getCards().get(cardItem.getSlot() - 1);
            if (slotNum == 0) {
                return card.getHanzi();
            } else if (slotNum == 1) {
                return convertToToneMarks(card.getPinyin());
            } else if (slotNum == 2) {
                return card.meaning;
            }
        } else if (deck.getType() == 2) {
            WordEntry item = (WordEntry) getWordEntries().get(cardItem.getSlot() - 1);
            if (slotNum == 0) {
                return item.word;
            } else if (slotNum == 1) {
                return convertToToneMarks(item.getPinyinLine());
            } else if (slotNum == 2) {
                return item.english;
            }
        }
        return null;
    }

    /**
     * Builds the HTML for one field of a card's face. Bit 2 of flags turns tone colouring off, and
     * hideRelated suppresses the extra pinyin of same-written cards. Type 1 handles fields 0 to 2
     * and type 2 handles fields 0 to 5; anything else returns null.
     */
    public static String getFieldHtml(CardItem cardItem, int fieldIndex, int flags, DeckConfig deckConfig, boolean hideRelated) {
        // Reads the dark flag of the deck's style to choose between the light and the dark tone
        // colours.
        boolean darkTheme = DeckStyle.lookup(cardItem.getDeck().getStyle().getDeckKey()).isDark(0);
        int type = cardItem.getDeck().getType();
        String html = null;
        if (type == 1) {
            WordCard card = (WordCard) getCards().get(cardItem.getSlot() - 1);
            if (fieldIndex == 0) {
                html = card.getHanzi();
                // Colours the characters only when the setting is on and bit 2 of flags is clear.
                if (settings.controller.getSettings().isShowHanziTones() && (flags & 2) == 0)
                    html = applyToneColors(html, card.getPinyin(), darkTheme);
            } else if (fieldIndex == 1) {
                String pinyin = card.getPinyin();
                html = convertToToneMarks(pinyin);
                if (settings.controller.getSettings().isShowPinyinTones() && (flags & 2) == 0)
                    html = toneHtmlText(html, pinyin, darkTheme);
                // collect the pinyin of other listed cards written with the same characters
                ArrayList<String> otherPinyin = new ArrayList<>();
                // The traditional form is used only when the setting asks for it and the card has
                // one; otherwise the comparison falls back to simplified.
                boolean useTraditional = settings.controller.getSettings().isTraditional() && card.traditional != null;
                String chinese = useTraditional ? card.traditional : card.simplified;
                // Scans the whole deck for other cards written with the same characters; the cost
                // grows with deck size on every call for field 1.
                for (CardItem other : (ArrayList<CardItem>) cardItem.getDeck().getCards()) {
                    WordCard otherCard = (WordCard) getCards().get(other.getSlot() - 1);
                    if (other != cardItem) {
                        ArrayList lists = other.wordListEntries;
                        // Only cards with at least one word-list entry contribute, so unlisted
                        // homographs add nothing.
                        if (lists != null && lists.size() != 0 &&
                                (useTraditional && chinese.equals(otherCard.traditional) ||
                                        !useTraditional && otherCard.simplified.equals(chinese))) {
                            String alt;
                            // With etymology shown, the other card's altPinyin is preferred when
                            // present; the assignment inside the condition sets alt before the
                            // fallback check.
                            if (!settings.controller.getSettings().isShowEtymology() || (alt = otherCard.altPinyin) == null)
                                alt = otherCard.pinyin;
                            if (!otherPinyin.contains(alt))
                                otherPinyin.add(alt);
                        }
                    }
                }
                // Each distinct alternative is appended as a coloured span after two non-breaking
                // spaces, keeping the raw tone-digit form in an et tag next to the marked form.
                if (otherPinyin.size() != 0 && !hideRelated) {
                    for (String alt : otherPinyin)
                        html = String.format(Locale.US, "%s &nbsp; <span style='color: %s;'><et %s>%s</span>", html,
                                getColorHex(deckConfig), alt, convertToToneMarks(alt));
                }
            } else if (fieldIndex == 2) {
                // Meanings are separated by "; "; a limit of -1 keeps trailing empty pieces, so
                // "a; " yields an empty last row.
                String[] meanings = card.meaning.split("; ", -1);
                StringBuilder builder = new StringBuilder();
                // No more than 99 meaning rows are rendered.
                int count = Math.min(meanings.length, 99);
                builder.append("<table style=\"\">");
                for (int i = 0; i < count; i++) {
                    String meaning = meanings[i];
                    // A meaning starting with "m:" is shown whole in the accent colour.
                    if (meaning.startsWith("m:")) {
                        meaning = String.format(Locale.US, "<span style='color: %s;'>%s</span>", getColorHex(deckConfig), meaning);
                    } else if (meaning.endsWith("]_")) {
                        int index = meaning.lastIndexOf("[");
                        if (index != -1)
                            meaning = String.format(Locale.US, "%s&nbsp;&nbsp;<span style='color: %s;'>%s</span>",
                                    meaning.substring(0, Math.max(index - 1, 0)), getColorHex(deckConfig),
                                    meaning.substring(index + 1, meaning.length() - 2));
                    }
                    // The first row gets no top padding and each later row 10px, spacing the
                    // meanings apart.
                    builder.append(String.format(Locale.US,
                            "<tr><td align=\"left\" valign=\"top\" style=\"padding: %dpx 0 0 0;\">%s</td></tr>",
                            i == 0 ? 0 : 10, meaning));
                }
                html = builder.append("</table>").toString();
            }
        } else if (cardItem.getDeck().getType() == 2) {
            WordEntry entry = (WordEntry) getWordEntries().get(cardItem.getSlot() - 1);
            // Pinyin parts may be null, which disables tone colouring and the pinyin field for
            // this entry.
            String[] pinyinParts = entry.getPinyinParts();
            if (fieldIndex == 0) {
                html = entry.word;
                // Only the first pinyin part is used to colour the characters.
                if (settings.controller.getSettings().isShowHanziTones() && pinyinParts != null && (flags & 2) == 0)
                    html = applyToneColors(html, pinyinParts[0], darkTheme);
            } else if (fieldIndex == 1) {
                if (pinyinParts != null)
                    html = convertToToneMarks(entry.getPinyinLine());
            } else if (fieldIndex == 2) {
                html = entry.english;
            } else if (fieldIndex == 3) {
                // Field 3 is the child tree of the entry; field 4 lists type-1 cards containing
                // the word, and both return null when empty.
                html = getHierarchyHtml(entry);
            } else if (fieldIndex == 4) {
                html = findMatchingEntries(entry.word);
            } else if (fieldIndex == 5) {
                // Field 5 turns each space-separated related word into a link tag whose href is
                // "link:" plus the word.
                html = entry.related;
                if (html != null) {
                    String[] words = html.split(" ", -1);
                    ArrayList<String> links = new ArrayList<>();
                    for (String word : words)
                        links.add(String.format(Locale.US, "<lnk href=\"link:%s\">%s</lnk>", word, word));
                    html = settings.utils.join(links, " ");
                }
            }
        }
        return html;
    }

    /**
     * Returns the first line, dropping a trailing "[...]" part and the character before it, e.g.
     * "cat [mao1]" becomes "cat"; a value of null throws.
     */
    public static String getFirstLine(String value) {
        String[] lines = value.split("\n", -1);
        String line = lines[0];
        if (line.endsWith("]")) {
            int index = line.lastIndexOf("[");
            if (index != -1)
                line = line.substring(0, Math.max(index - 1, 0));
        }
        return line;
    }

    public static boolean isExcluded(CardItem cardItem, int slotNum, String value) {
        return false;
    }

    /**
     * Wraps each CJK character of text in a span coloured by its tone. Tones are read in order
     * from the digits 1 to 5 in the pinyin. If the CJK count differs from the digit count, the
     * text comes back unchanged.
     */
    public static String applyToneColors(String text, String pinyin, boolean darkTheme) {
        if (text == null || pinyin == null)
            return text;
        // Only the digits matter, so "ni3 hao3" gives [3, 3] whatever the spacing.
        ArrayList<Integer> toneArray = new ArrayList<>();
        char charOne = "1".charAt(0);
        char charFive = "5".charAt(0);
        for (int i = 0; i < pinyin.length(); i++) {
            char ch = pinyin.charAt(i);
            if (ch >= charOne && ch <= charFive)
                toneArray.add((ch - charOne) + 1);
        }
        // check sizes match
        int chineseLen = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Characters from 0x3400 to 0xFAFF count as CJK; anything else, such as punctuation or
            // Latin letters, passes through uncoloured.
            if (ch >= 0x3400 && ch <= 0xfaff)
                chineseLen++;
        }
        // A mismatch, e.g. 3 characters against 2 tone digits, returns the text unchanged, since
        // the colours could not be lined up.
        if (chineseLen != toneArray.size())
            return text;

        // apply colors
        StringBuilder builder = new StringBuilder();
        int toneIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            String s = text.substring(i, i + 1);
            char ch = text.charAt(i);
            if (ch >= 0x3400 && ch <= 0xfaff) {
                int tone = toneArray.get(toneIndex);
                toneIndex++;
                // Colour slots 0 to 4 are the light-theme colours for tones 1 to 5 and slots 5 to
                // 9 the dark-theme ones; tone 3 in dark mode reads slot 7.
                int index = tone - 1 + (darkTheme ? 5 : 0);
                String color = settings.controller.getSettings().getToneColor(index).getHex();
                builder.append(String.format(Locale.US, "<span style='color: #%s;'>%s</span>", color, s));
            } else
                builder.append(s);
        }
        text = builder.toString();
        return text;
    }

    public static SpannableString toneSpannable(String text, String pinyin, boolean darkTheme) {
        // Works like applyToneColors but sets ForegroundColorSpans on a SpannableString; when the
        // input is null or the counts differ, the spannable comes back without spans.
        SpannableString ss = new SpannableString(text);
        if (text == null || pinyin == null)
            return ss;
        ArrayList<Integer> toneArray = new ArrayList<>();
        char charOne = "1".charAt(0);
        char charFive = "5".charAt(0);
        for (int i = 0; i < pinyin.length(); i++) {
            char ch = pinyin.charAt(i);
            if (ch >= charOne && ch <= charFive)
                toneArray.add((ch - charOne) + 1);
        }
        // check sizes match
        int chineseLen = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 0x3400 && ch <= 0xfaff)
                chineseLen++;
        }
        if (chineseLen != toneArray.size())
            return ss;

        // apply colors
        int toneIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch >= 0x3400 && ch <= 0xfaff) {
                int tone = toneArray.get(toneIndex);
                toneIndex++;
                int index = tone - 1 + (darkTheme ? 5 : 0);
                int color = settings.controller.getSettings().getToneColor(index).getColor();
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                // A span covers one char index, so this relies on each coloured character being a
                // single UTF-16 unit, which the 0x3400 to 0xFAFF range ensures.
                ss.setSpan(span, i, i + 1, 0);
            }
        }
        return ss;
    }

    /**
     * Colours whole space-separated words of text by the tone of the matching word in the pinyin,
     * taking each pinyin word's last character as its tone. For "nǐ hǎo" with "ni3 hao3", both
     * words take the tone-3 colour.
     */
    public static String toneHtmlText(String text, String pinyin, boolean darkTheme) {
        if (text == null || pinyin == null)
            return text;
        StringBuilder builder = new StringBuilder();
        int i1 = 0;
        int i2 = 0;
        // The two strings are walked in step, word by word; the loop ends when either runs out,
        // and any words left in the longer string are dropped.
        while (true) {
            int i1Next = text.indexOf(" ", i1);
            int i2Next = pinyin.indexOf(" ", i2);
            if (i1Next == -1)
                i1Next = text.length();
            if (i2Next == -1)
                i2Next = pinyin.length();
            // A pinyin word whose last character is not a tone digit gets a tone outside 1 to 5
            // and its text word stays uncoloured.
            int tone = settings.utils.getToneNumber(pinyin.substring(i2Next - 1, i2Next));
            if (tone >= 1 && tone <= 5) {
                int index = tone - 1 + (darkTheme ? 5 : 0);
                String color = settings.controller.getSettings().getToneColor(index).getHex();
                builder.append(String.format(java.util.Locale.US, "<span style='color: #%s;'>%s</span>", color, text.substring(i1, i1Next)));
            } else
                builder.append(text.substring(i1, i1Next));
            // The break comes before the space is appended, so no trailing space is added.
            if (i1Next == text.length() || i2Next == pinyin.length())
                break;
            builder.append(" ");
            i1 = i1Next + 1;
            i2 = i2Next + 1;
        }
        text = builder.toString();
        return text;
    }

    /**
     * The span form of toneHtmlText: the same word-by-word pairing, with spans set over each text
     * word instead of HTML wrapping; the text is not rebuilt, so nothing is dropped.
     */
    public static SpannableString toneSpannableText(String text, String pinyin, boolean darkTheme) {
        SpannableString ss = new SpannableString(text);
        if (text == null || pinyin == null)
            return ss;
        int i1 = 0;
        int i2 = 0;
        while (true) {
            int i1Next = text.indexOf(" ", i1);
            int i2Next = pinyin.indexOf(" ", i2);
            if (i1Next == -1)
                i1Next = text.length();
            if (i2Next == -1)
                i2Next = pinyin.length();
            int tone = settings.utils.getToneNumber(pinyin.substring(i2Next - 1, i2Next));
            if (tone >= 1 && tone <= 5) {
                int index = tone - 1 + (darkTheme ? 5 : 0);
                int color = settings.controller.getSettings().getToneColor(index).getColor();
                ForegroundColorSpan span = new ForegroundColorSpan(color);
                ss.setSpan(span, i1, i1Next, 0);
            }
            if (i1Next == text.length() || i2Next == pinyin.length())
                break;
            i1 = i1Next + 1;
            i2 = i2Next + 1;
        }
        return ss;
    }

    // ------------------------------------------------------------------------------------------------------------------

    static public int getSoundNum(Deck2 deck, int subDeckIndex) {
        // Sub-deck settings sit in row subDeckIndex + 1 of config table (1, 1), since the index is
        // 0-based; column 7 holds the sound number.
        return deck.getConfigTable().getValue(1, 1, subDeckIndex + 1, 7);
    }

    static public boolean isSubDeckEnabled(Deck2 deck, int subDeckIndex) {
        // Column 6 of the same row holds the enabled flag, stored as 1 or 0.
        return deck.getConfigTable().getValue(1, 1, subDeckIndex + 1, 6) != 0;
    }

    /**
     * Whether a side's sound plays by itself when the side shows, in vocab mode. It is kept in
     * the same sub-deck config row, column 8.
     */
    static public boolean isSideAutoPlay(Deck2 deck, int side) {
        return deck.getConfigTable().getValue(1, 1, side + 1, 8) != 0;
    }

    static public void setSideAutoPlay(Deck2 deck, int side, boolean autoPlay) {
        // Writes 1 or 0 into the cell isSideAutoPlay reads.
        deck.getConfigTable().setValue(1, 1, side + 1, 8, autoPlay ? 1 : 0);
    }

    /**
     * The text of a vocab card's tag field as it shows in place of the field: its markup removed.
     */
    public static String getTagText(String fieldText) {
        return CardItem.stripMarkup(fieldText, null);
    }

    public static String buildVocabText(CardItem cardItem, int fieldIndex, int flags, DeckUtil style, boolean hideRelated) {
        // Delegates to getFieldHtml using the deck's own config for colours.
        return getFieldHtml(cardItem, fieldIndex, flags, cardItem.getDeck().getConfig(), hideRelated);
    }

    public static String getVocabFont(CardItem cardItem, int fieldIndex) {
        // Same result as getFontOverride for the same arguments.
        return getFontOverride(cardItem, fieldIndex);
    }

    static public void setSoundNum(Deck2 deck, int subDeckIndex, int soundNum) {
        // Values other than 0, 1 and 3 only log a warning; they are still stored.
        if (soundNum != 0 && soundNum != 1 && soundNum != 3)
            settings.utils.logWarning("Invalid soundNum in setSoundNumForSubDeck");
        deck.getConfigTable().setValue(1, 1, subDeckIndex + 1, 7, soundNum);
    }

    static public void setSubDeckEnabled(Deck2 deck, int subDeckIndex, boolean enabled) {
        deck.getConfigTable().setValue(1, 1, subDeckIndex + 1, 6, enabled ? 1 : 0);
    }

    static public String getSoundName(Deck2 deck, int subDeckIndex) {
        int soundNum = getSoundNum(deck, subDeckIndex);
        // 0 reads as "None" and 1 as "Chinese"; every other value, 3 included, reads as "English".
        if (soundNum == 0)
            return "None";
        else if (soundNum == 1)
            return "Chinese";
        else
            return "English";
    }

    static public void sortByScore(ArrayList cards) {
        // A new comparator per call; Collections.sort is stable, so cards that compare equal keep
        // their order.
        Collections.sort(cards, new ScoreComparator());
    }

    static public void sortByRecall(ArrayList cards) {
        Collections.sort(cards, new RecallComparator());
    }

    static public void sortByRank(ArrayList cards) {
        Collections.sort(cards, new RankComparator());
    }

    /**
     * Loads on the first call and then always returns the same list; nothing here clears it, so a
     * reload needs cards reset to null.
     */
    public static ArrayList getCards() {
        if (cards == null) {
            cards = new ArrayList();
            WordCard.load(cards);
        }
        return cards;
    }

    /**
     * Loads entries once and builds entriesByTraditional in the same step, so the map is filled
     * only after this has run once.
     */
    static public ArrayList getWordEntries() {
        if (wordEntries == null) {
            wordEntries = new ArrayList<WordEntry>();
            WordEntry.load(wordEntries);
            entriesByTraditional = new HashMap();
            for (WordEntry item : (ArrayList<WordEntry>) wordEntries) {
                entriesByTraditional.put(item.word, item);
            }
        }
        return wordEntries;
    }

    // ------------------------------------------------------------------------------------------------------------------

    static public String segmentPinyin(String pinyin) {
        // Splits run-together pinyin into syllables by inserting spaces. Each tone digit first
        // gets a space after it and dots become spaces. Regex rules then add boundaries in a fixed
        // order, each working on the previous rule's output. For "nihao", the vowel rule gives "ni
        // hao"; for "zhongguo", the g rule gives "zhong guo".
        pinyin = pinyin.replace("1", "1 ").replace("2", "2 ").replace("3", "3 ").replace("4", "4 ").replace("5", "5 ")
                .replace(".", " ").trim();
        // Collapses the doubled spaces that "3." or the trimmed digits can leave, so the rules
        // below see single spaces.
        while (pinyin.contains("  "))
            pinyin = pinyin.replace("  ", " ");
        // The vowel rule skips n, r and digits, leaving finals such as -n, -ng and -r to the later
        // rules.
        pinyin = pinyin.replaceAll("([aeiouü])([^aeiouünr12345\\W\\s])", "$1 $2");     // add space after vowel
        pinyin = pinyin.replaceAll("(\\w)([csz]h)", "$1 $2");           // add space before sh, ch, zh
        pinyin = pinyin.replaceAll("(n)([^aeiouüg12345\\W\\s])", "$1 $2");     // add space after 'n'
        pinyin = pinyin.replaceAll("([gr])([^aeiouü12345\\W\\s])", "$1 $2");    // add space after 'g','r'
        pinyin = pinyin.replaceAll("([^e\\W\\s])(r)", "$1 $2");      // add space before 'r'
        // Fixed pairs split joins the general rules would leave whole or cut in the wrong place,
        // e.g. "kenai" becomes "ke nai"; they must run before the two generic rules at the end.
        pinyin = pinyin.replaceAll("(ke)(nai)", "$1 $2");
        pinyin = pinyin.replaceAll("(ji)(neng)", "$1 $2");
        pinyin = pinyin.replaceAll("(a)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(an)(an)", "$1 $2");
        pinyin = pinyin.replaceAll("(an)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(an)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(bu)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(dang)(an)", "$1 $2");
        pinyin = pinyin.replaceAll("(di)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(ding)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(e)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(en)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(eng)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(ei)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(fang)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(gu)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(ha)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(i)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(i)(ou)", "$1 $2");
        pinyin = pinyin.replaceAll("(jin)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(jing)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(ming)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(o)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(o)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(ong)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(ong)(e)", "$1 $2");
        pinyin = pinyin.replaceAll("(ong)(ou)", "$1 $2");
        pinyin = pinyin.replaceAll("(ou)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(ou)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(ping)(an)", "$1 $2");
        pinyin = pinyin.replaceAll("(n)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(nu)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(nü)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(ng)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(qin)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(shen)(ao)", "$1 $2");
        pinyin = pinyin.replaceAll("(shi)(a)", "$1 $2");
        pinyin = pinyin.replaceAll("(shi)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(shu)(er)", "$1 $2");
        pinyin = pinyin.replaceAll("(te)(r)", "$1 $2");
        pinyin = pinyin.replaceAll("(u)(ou)", "$1 $2");
        pinyin = pinyin.replaceAll("(uan)(gou)", "$1 $2");
        pinyin = pinyin.replaceAll("(ui)(an)", "$1 $2");
        pinyin = pinyin.replaceAll("(xin)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(zhang)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(zhi)(an)", "$1 $2");
        pinyin = pinyin.replaceAll("(zu)(ai)", "$1 $2");
        pinyin = pinyin.replaceAll("(zui)(e)", "$1 $2");
        // A single consonant between vowels starts the next syllable: "ami" becomes "a mi".
        pinyin = pinyin.replaceAll("([aeiouü])([^aeiouü\\W\\s])([aeiouü])", "$1 $2$3");             // add space between single vowel consonant vowel
        // Between vowels, "ng" splits after n: "hange" becomes "han ge".
        pinyin = pinyin.replaceAll("([aeiouü])(n)(g)([aeiouü])", "$1$2 $3$4");                      // add space between vowel ng vowel
        return pinyin;
    }

    /**
     * Lists up to 6 type-1 cards whose displayed characters contain the search text, one per line
     * as "characters pinyin : first meaning", or null if none match.
     */
    public static String findMatchingEntries(String search) {
        ArrayList<String> matches = new ArrayList<>();
        // Always searches deck 1, whatever deck the entry came from.
        Deck2 deck = Deck2.load(settings.controller.getDecks(), 1, true);
        boolean showTraditional = settings.controller.getSettings().isTraditional();
        for (CardItem cardItem : (ArrayList<CardItem>) deck.getCards()) {
            WordCard card = (WordCard) getCards().get(cardItem.getSlot() - 1);
            String chinese = card.simplified;
            if (showTraditional && card.traditional != null)
                chinese = card.traditional;
            if (chinese.contains(search)) {
                String meaning = card.meaning;
                // The meaning is cut at ";  " (semicolon and two spaces), not the "; " used to
                // split rows in getFieldHtml.
                int index = meaning.indexOf(";  ");
                String meaningPart = index == -1 ? meaning : meaning.substring(0, index);
                matches.add(String.format(Locale.US, "%s %s : %s",
                        chinese, VocabHelper.convertToToneMarks(card.getPinyin()), meaningPart));
                // Stops after the sixth match, so later cards in deck order are never shown.
                if (matches.size() == 6)
                    break;
            }
        }
        // Returns null rather than an empty string, so a caller can hide the field.
        if (matches.size() == 0)
            return null;
        else
            return settings.utils.join(matches, "\n");
    }

    public static void checkForUpdates() {
        // Runs at most once per interval; the interval is 4 × 24 × 60 × 60 = 345600, four days if
        // isDue counts seconds.
        if (!settings.utils.isDue("TocflContentCheck", 4.0 * 24 * 60 * 60))
            return;
        Log.v("ept", "checking for updates");
        // Passes onlyIfNoUpdate = true, and fetch errors are dropped without a message.
        VocabHelper.fetchUpdates(true, new ResultCallback() {
            public void onResult(Object errorMessage, Object arg2) {
                if (errorMessage == null) {
                    SyncData data = (SyncData) arg2;
                    if (data.hasUpdate) {
                        // Content-only updates install silently with an empty callback; a
                        // word-list update only shows a dialog pointing to the manual check.
                        if (!data.hasWordListUpdate) {
                            Log.v("ept", "installing updates");
                            VocabHelper.runUpdate(data, new ResultCallback() {
                                public void onResult(Object s, Object s2) {
                                }
                            });
                        } else {
                            String message = "A word list update is available.\n\n" +
                                    "To install, go to\nGlobal Options > Check for Updates.";
                            settings.utils.showDialog(null, message, 1, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Manual check from the menu: shows progress, reports errors and the no-update case, and asks
     * before applying.
     */
    public static void checkUpdatesFromMenu(Activity activity) {
        settings.utils.showProgress(activity);
        VocabHelper.fetchUpdates(false, new ResultCallback() {
            public void onResult(Object s, Object arg2) {
                SyncData data = (SyncData) arg2;
                settings.utils.hideProgress();
                // On error data is null, so the error case must be tested before data.hasUpdate is
                // read.
                if (s != null) {
                    settings.utils.showDialog("Error", (String) s, 1, null);
                } else if (!data.hasUpdate) {
                    settings.utils.showDialog(null, "No updates available.\n\n" +
                            "(Content updates are generally applied automatically when using Wi-Fi.)", 1, null);
                } else {
                    String message = "Apply?";
                    settings.utils.showDialog("Updates Available", message, 2, new ConfirmListener() {
                        @Override
                        public void onConfirm(String s1, String s2, int value) {
                            // 1 is the confirming choice of the two-button dialog; any other value
                            // leaves the update unapplied.
                            if (value == 1) {
                                settings.utils.showProgress(activity);
                                VocabHelper.runUpdate(data, new ResultCallback() {
                                    public void onResult(Object s, Object arg2) {
                                        settings.utils.hideProgress();
                                        if (s != null)
                                            settings.utils.showDialog("Error", (String) s, 1, null);
                                        else
                                            settings.utils.showDialog(null, "Done", 1, null);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The vocab server sync is on and has its token.
     */
    public static boolean isEnabled() {
        return settings.settings.cloudSyncOn && settings.settings.cloudSyncToken != null;
    }

    public static void startSync() {
        syncNow();
    }

    /**
     * Cancels any SyncManager work, then runs all checks and uploads on a new thread; every exit
     * path goes through finishSync.
     */
    public static void syncNow() {
        // Cancelling first keeps two syncs from running at once through SyncManager.
        SyncManager.cancel();
        new Thread(new Runnable() {
            public void run() {
                if (!settings.utils.isNetworkAvailable()) {
                    finishSync("Internet not available.");
                    return;
                }
                if (settings.utils.isMobileNetwork() && settings.controller.getSettings().isWifiOnly()) {
                    finishSync("No Wi-Fi available.");
                    return;
                }
                if (!settings.controller.cloudSyncOn) {
                    finishSync("Sync not active.");
                    return;
                }
                if (settings.controller.cloudSyncToken == null) {
                    finishSync("Sync token missing.");
                    return;
                }

                // Loads decks 1, 2 and 3 in that order and passes all three to each upload.
                ArrayList decks = new ArrayList();
                for (int i = 0; i < 3; i++)
                    decks.add(Deck2.load(settings.controller.getDecks(), i + 1, true));
                // One response object is shared by the three uploads; each error check reads what
                // the call just before it left there.
                HttpResponse response = new HttpResponse();
                SyncUploader.uploadVocab(decks, "Tocfl", response);
                if (response.error != null) {
                    finishSync(response.error);
                    return;
                }
                SyncUploader.uploadChars(decks, "Tocfl", response);
                if (response.error != null) {
                    finishSync(response.error);
                    return;
                }
                SyncManager.uploadSentences(decks, "Tocfl", response);
                if (response.error != null) {
                    finishSync(response.error);
                    return;
                }
                // Runs only after all three uploads succeed.
                SyncManager.refreshDeckList("Refresh Deck List");
                finishSync(null);
            }
        }).start();
    }

    /**
     * Posts to the utils handler so the error log, dialogs and setting changes happen on that
     * handler's thread, not the sync thread.
     */
    private static void finishSync(final String error) {
        settings.utils.getHandler().post(new Runnable() {
            public void run() {
                SyncManager.logSyncError(error);
                // Reads the stored count after logSyncError has run; at 5 or more, sync is
                // switched off and the count reset to 0, otherwise an auto-sync setting triggers
                // the update check.
                if (settings.utils.getInt("SyncErrorCount") > 4) {
                    settings.controller.cloudSyncOn = false;
                    settings.utils.setInt("SyncErrorCount", 0);
                    settings.utils.showDialog(null, settings.utils.translate("Sync has been turned off.") + "\n" +
                            settings.utils.translate("(too many errors)"), 1, null);
                } else if (settings.controller.autoSync)
                    checkForUpdates();
                Log.v("ept", "Sync finished");
            }
        });
    }

    /**
     * Replaces each letter run ending in a tone digit 1 to 5 with the same run, its vowel marked
     * and the digit dropped. Letters a to z and ü are tested in lower case, so capitals work too.
     * For "hao3", the mark goes on a, giving "hǎo"; for "gui4", it goes on i, giving "guì".
     */
    public static String convertToToneMarks(String pinyinLine) {
        if (pinyinLine == null)
            return null;
        char charLA = "a".charAt(0);
        char charLZ = "z".charAt(0);
        char charNA = "1".charAt(0);
        char charNZ = "5".charAt(0);
        char charLOE = "ü".charAt(0);
        int length = pinyinLine.length();
        StringBuilder builder = new StringBuilder();
        int setVowel = -1;
        int startIndex = -1;
        String letter;
        String vowelChar = "";
        for (int index = 0; index < length; index++) {
            // Reads one char at a time as a one-char string so it can be lower-cased and looked up
            // in toneVariants.
            letter = pinyinLine.substring(index, index + 1);
            String lcLetter = letter.toLowerCase();
            char ch = lcLetter.charAt(0);
            // The letter test runs on the lower-cased char; the output keeps the original case.
            boolean isLetter = (ch >= charLA && ch <= charLZ) || (ch == charLOE);
            boolean isNumber = ch >= charNA && ch <= charNZ;
            // A digit ends a run only when a run is open; a lone digit, a space or punctuation
            // flushes any open run unchanged and is copied as is.
            if (!isLetter && (!isNumber || startIndex == -1)) {
                if (startIndex != -1)
                    builder.append(pinyinLine.substring(startIndex, index));
                builder.append(letter);
                startIndex = -1;
                setVowel = -1;
            } else {
                // startIndex marks where the current syllable began in the input; -1 means no run
                // is open.
                if (startIndex == -1)
                    startIndex = index;
                if (isNumber) {
                    // Tone digit '1' becomes list index 0, and so on; '5' becomes index 4, the
                    // unmarked vowel.
                    int tone = ch - charNA;
                    if (setVowel != -1) {
                        // vowelChar is always a toneVariants key here: it is either the current
                        // vowel in its own case or a following char already matched against the
                        // lowercase vowels.
                        ArrayList list = (ArrayList) toneVariants.get(vowelChar);
                        String vowelCode = (String) list.get(tone);
                        // The end index works out to setVowel, so this copies the run up to the
                        // marked vowel; the next append copies from after the vowel up to the
                        // digit.
                        builder.append(pinyinLine.substring(startIndex, setVowel + startIndex - startIndex));
                        builder.append(vowelCode);
                        builder.append(pinyinLine.substring(setVowel + 1, index + setVowel + 1 - setVowel - 1));
                    } else {
                        String text = pinyinLine.substring(startIndex, index + startIndex - startIndex + 1);
                        // A syllable with no vowel keeps its digit, except "r5", which becomes a
                        // bare "r".
                        if (text.equals("r5"))
                            builder.append("r");
                        else
                            builder.append(text);
                    }
                    startIndex = -1;
                    setVowel = -1;
                } else if (setVowel == -1) {
                    // Only the first vowel of a run decides where the mark goes, since setVowel
                    // stops being -1 once set.
                    if (lcLetter.equals("a") || lcLetter.equals("e") ||
                            lcLetter.equals("i") || lcLetter.equals("o") ||
                            lcLetter.equals("u") || lcLetter.equals("ü")) {
                        // The next char is read from the original string, in its own case, to test
                        // the vowel pair.
                        if (length > index + 1)
                            vowelChar = pinyinLine.substring(index + 1, index + 2);
                        else
                            vowelChar = "";
                        // The mark stays on this vowel for a or e, for o before u, at the end of
                        // input, or when the next char is not a lowercase vowel.
                        if (lcLetter.equals("a") || lcLetter.equals("e") ||
                                (lcLetter.equals("o") && vowelChar.equals("u")) ||
                                vowelChar.equals("") ||
                                !(vowelChar.equals("a") || vowelChar.equals("e") ||
                                        vowelChar.equals("i") || vowelChar.equals("o") ||
                                        vowelChar.equals("u") || vowelChar.equals("ü"))) {
                            vowelChar = letter;
                            setVowel = index;
                        } else {
                            // the tone mark goes on the following vowel
                            setVowel = index + 1;
                        }
                    }
                }
            }
        }
        // A run left open at the end, with no tone digit, is copied unchanged.
        if (startIndex != -1)
            builder.append(pinyinLine.substring(startIndex));
        return builder.toString();
    }

    /**
     * Values 1 to 9 pick one char from the nine-char table at n - 1; anything else comes back as
     * its decimal string.
     */
    private static String circledDigit(int n) {
        if (n < 1 || n > 9)
            return n + "";
        return "\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788".substring(n - 1, n);
    }

    /**
     * Renders the entry's child tree as nested HTML lists and returns null when the entry has no
     * children.
     */
    public static String getHierarchyHtml(WordEntry item) {
        StringBuilder builder = new StringBuilder();
        appendHierarchy(item, 0, builder, new ArrayList<String>());
        String hierarchy = builder.toString();
        if (hierarchy == null || hierarchy.length() == 0)
            return null;
        return hierarchy;
    }

    public static void appendHierarchy(WordEntry item, int depth, StringBuilder builder, ArrayList<String> words) {
        // No children means nothing is written, which at depth 0 leaves the builder empty.
        if (item.childIds == null)
            return;
        // Only the top call opens the outer list and writes the root word and its index; deeper
        // calls add just their own child list.
        if (depth == 0) {
            builder.append("<ul style='list-style-type:none; padding-left: 0px; padding-top: 0px;'><li>");
            builder.append(item.word);
            if (item.getIndex() != 0) {
                builder.append(" ");
                builder.append(circledDigit(item.getIndex()));
            }
        }
        builder.append("<ul style='list-style-type:none; padding-left: 10px'>");
        for (Short childId : (ArrayList<Short>) item.childIds) {
            // Child ids are 1-based indexes into wordEntries.
            WordEntry child = (WordEntry) getWordEntries().get(childId - 1);
            builder.append("<li>");
            builder.append(child.word);
            builder.append(" ");
            if (child.getIndex() != 0) {
                builder.append(circledDigit(child.getIndex()));
                builder.append(" ");
            }
            if (child.note != null)
                builder.append("(" + child.note + ") ");
            if (child.getPinyinParts() != null) {
                builder.append(convertToToneMarks(child.getPinyinParts()[0]));
                builder.append(" ");
            }
            if (child.english != null) {
                builder.append(" ");
                builder.append(child.english);
            }
            // The shared words list lets each word expand only once in the whole tree, so a
            // repeated or cyclic child is listed but its subtree is not written again.
            if (!words.contains(child.word)) {
                words.add(child.word);
                appendHierarchy(child, depth + 1, builder, words);
            }
            builder.append("</li>");
        }
        builder.append("</ul>");
        if (depth == 0)
            builder.append("</li></ul>");
    }

    public static void trace(String text) {
    }

    /**
     * The TextView form of getColumnText. Tone colours are set as spans when the settings ask for
     * them, and slot 3 shows the level lines. Type 3, and any slot other than 0 to 3, clear the
     * label.
     */
    public static void setCellText(Deck2 deck, CardItem cardItem, int slotNum, TextView label) {
        if (deck.getType() == 1) {
            WordCard card = (WordCard) getCards().get(cardItem.getSlot() - 1);
            if (slotNum == 0) {
                String traditional = card.getHanzi();
                if (!settings.controller.getSettings().isShowHanziTones()) {
                    label.setText(traditional);
                } else {
                    // Tone colours here follow the theme's dark flag, while getFieldHtml follows
                    // the deck style.
                    label.setText(toneSpannable(traditional, card.getPinyin(), settings.controller.getSettings().getTheme().isDarkTheme()));
                }
            } else if (slotNum == 1) {
                String pinyin = card.getPinyin();
                String pinyinTone = convertToToneMarks(pinyin);
                if (!settings.controller.getSettings().isShowPinyinTones()) {
                    label.setText(pinyinTone);
                } else {
                    // Passes the tone-marked text with the digit pinyin so toneSpannableText can
                    // pair words by spaces; both strings have the same word count.
                    label.setText((toneSpannableText(pinyinTone, pinyin, settings.controller.getSettings().getTheme().isDarkTheme())));
                }
            } else if (slotNum == 2) {
                label.setText(card.meaning);
            } else if (slotNum == 3) {
                // Passes the card's four level fields in order as level1 to level4.
                setLevelSpannedText(cardItem, card.levelA, card.levelB, card.levelC, card.levelD, label);
            } else {
                label.setText(null);
            }
        } else if (deck.getType() == 2) {
            WordEntry item = (WordEntry) getWordEntries().get(cardItem.getSlot() - 1);
            String[] pinyinParts = item.getPinyinParts();
            if (slotNum == 0) {
                String english = item.word;
                if (settings.controller.getSettings().isShowHanziTones() && pinyinParts != null)
                    label.setText(toneSpannable(english, pinyinParts[0], settings.controller.getSettings().getTheme().isDarkTheme()));
                else
                    label.setText(english);
            } else if (slotNum == 1) {
                if (pinyinParts == null) {
                    label.setText(null);
                } else {
                    label.setText(convertToToneMarks(item.getPinyinLine()));
                }
            } else if (slotNum == 2) {
                label.setText(item.english);
            } else if (slotNum == 3) {
                setLevelSpannedText(cardItem, item.levelA, item.levelB, item.levelC, item.levelD, label);
            } else {
                label.setText(null);
            }
        } else if (deck.getType() == 3) {
            label.setText(null);
        }
    }

    /**
     * Writes three lines into the label: the first built from level2 and level4, the second from
     * level1 and level3, the third a "+" when the card sits on any word list outside the TOCFL and
     * HSK groups. A line is drawn in the theme colour when a matching list entry is scored.
     */
    public static void setLevelSpannedText(CardItem item, int level1, int level2, int level3, int level4, TextView label) {
        boolean other = false, hskScore = false, tocflScore = false, otherScore = false;
        if (item.wordListEntries != null) {
            for (WordListState.Entry child : (ArrayList<WordListState.Entry>) item.wordListEntries) {
                // An entry counts as scored when either of its two score slots is scored.
                boolean score = child.isScored(0) || child.isScored(1);
                if (child.info.item.group.equals("TOCFL")) {
                    if (score)
                        tocflScore = true;
                } else if (child.info.item.group.equals("HSK")) {
                    if (score)
                        hskScore = true;
                } else {
                    other = true;
                    if (score)
                        otherScore = true;
                }
            }
        }
        String hsk01;
        String tocfl1;
        String plus1 = "";
        // level2 and level4 both 0 leave the line empty; level2 0 alone gives "H+"; otherwise "H"
        // plus level2, e.g. "H3".
        if (level2 == 0 && level4 == 0)
            hsk01 = "";
        else if (level2 == 0)
            hsk01 = "H+";
        else
            hsk01 = String.format(java.util.Locale.US, "H%d", level2);
        // Same rule on level1 and level3: level1 0, level3 5 gives "H+".
        if (level1 == 0 && level3 == 0)
            tocfl1 = "";
        else if (level1 == 0)
            tocfl1 = "H+";
        else
            tocfl1 = String.format(java.util.Locale.US, "H%d", level1);
        if (other)
            plus1 = "+";
        // All three lines are always present, e.g. "H3\nH+\n" when there is no "+", so the span
        // offsets below can rely on the newlines.
        String levelText = String.format(java.util.Locale.US, "%s\n%s\n%s",
                hsk01, tocfl1, plus1);
        SpannableString ss = new SpannableString(levelText);
        if (hsk01.length() != 0 && hskScore) {
            ForegroundColorSpan span = new ForegroundColorSpan(settings.controller.getSettings().
                    getTheme().getColorInt());
            ss.setSpan(span, 0, hsk01.length(), 0);
        }
        if (tocfl1.length() != 0 && tocflScore) {
            ForegroundColorSpan span = new ForegroundColorSpan(settings.controller.getSettings().
                    getTheme().getColorInt());
            // The second line starts one past the first line's length, after its newline.
            ss.setSpan(span, hsk01.length() + 1, hsk01.length() + 1 + tocfl1.length(), 0);
        }
        if (plus1.length() != 0 && otherScore) {
            ForegroundColorSpan span = new ForegroundColorSpan(settings.controller.getSettings().
                    getTheme().getColorInt());
            // The "+" is the last char of the text, so one char from the end is coloured.
            ss.setSpan(span, levelText.length() - 1, levelText.length(), 0);
        }
        label.setText(ss);
    }

    /**
     * prepareUpdate runs on the calling thread before the worker starts.
     */
    public static void runUpdate(SyncData data, final ResultCallback callback) {
        settings.controller.prepareUpdate();
        new Thread(new UpdateTask(data, callback)).start();
    }

    private static class UpdateTask implements Runnable {
        SyncData data;
        ResultCallback callback;

        public UpdateTask(SyncData data, ResultCallback callback) {
            this.data = data;
            this.callback = callback;
        }

        /**
         * Runs on the worker thread; saving and the callback are posted back to the handler.
         */
        public void run() {
            final String updateDesc = buildUpdateDesc(data.vocabList, data.charList, data.sentenceList, data.wordListArray);
            Log.v("ept", "updateDesc: " + (updateDesc == null ? null : updateDesc.replace("\n", "|")));
            // The server date is stored as the next lastSyncDate before the save is posted, so
            // fetchUpdates sends it next time.
            settings.controller.getSettings().setLastSyncDate(data.currentServerDate);
            // setLoading, save and the callback run in this order on the handler thread; the
            // callback always gets null as its error.
            settings.utils.getHandler().post(new Runnable() {
                public void run() {
                    settings.controller.setLoading(true);
                    settings.controller.getSettings().save();
                    callback.onResult(null, updateDesc);
                }
            });
        }
    }

    private static String buildUpdateDesc(ArrayList vocabList, ArrayList charList, ArrayList sentenceList, ArrayList wordListArray) {
        return null;
    }

    /**
     * Fixed start point in milliseconds, used when no sync date has been stored.
     */
    private static long getDefaultSyncDate() {
        return settings.utils.parseDate("2019-03-01T00:00:00Z").getTime();
    }

    /**
     * Joins with commas the count of every search-index bucket above 2. Three passes load decks 1,
     * 2 and 3.
     */
    private static String collectSyncIds() {
        ArrayList<String> idList = new ArrayList<>();
        for (int deckId = 1; deckId <= 3; deckId++) {
            ArrayList decks = settings.controller.getDecks();
            Deck2 deck = Deck2.load(decks, deckId, true);
            ArrayList<WordListState.Bucket> buckets = deck.getSearchIndex().getItems();
            for (WordListState.Bucket bucket : buckets)
                if (bucket.count > 2)
                    idList.add("" + bucket.count);
        }
        return settings.utils.join(idList, ",");
    }

    /**
     * Builds a GetUpdates request and reports either the error message or the parsed SyncData to
     * the callback, never both.
     */
    public static void fetchUpdates(boolean onlyIfNoUpdate, final ResultCallback callback) {
        long lastSyncDate = settings.controller.getSettings().getLastSyncDate();
        // 0 means no earlier sync, so the fixed default date is sent instead.
        if (lastSyncDate == 0)
            lastSyncDate = getDefaultSyncDate();

        SyncData data = new SyncData();
        data.lastSyncDate = lastSyncDate;
        data.installedIds = collectSyncIds();
        data.onlyIfNoUpdate = onlyIfNoUpdate;
        // The reply is taken to be a HashMap and parsed by SyncData.fromMap.
        AppUtils.sendRequest("GetUpdates", data.toMap(), "Vocab", getServerUrl(), new ResultCallback() {
            public void onResult(Object errorMessage, Object resultSource) {
                if (errorMessage != null) {
                    callback.onResult(errorMessage, null);
                } else {
                    SyncData data = SyncData.fromMap((HashMap) resultSource);
                    callback.onResult(null, data);
                }
            }
        });
    }

    /**
     * Returns the public server URL unless the package name matches and the dev-server flag is on;
     * then the development URL is returned.
     */
    public static String getServerUrl() {
        String url = "https://vocab-server.example";
        if (settings.utils.getPackageName().equals("com.elrarix.flashcards") &&
                settings.controller.devServer)
            url = "http://192.168.0.201:50363";
        return url;
    }

    public static boolean isDevSyncEnabled() {
        return devSyncTocfl;
    }

    /**
     * Writes to storage only when the value changes; the static block restores it at the next
     * class load.
     */
    public static void setDevSyncTocfl(boolean value) {
        if (devSyncTocfl == value)
            return;
        devSyncTocfl = value;
        settings.utils.setInt("DevSyncTocfl", value ? 1 : 0);
    }

    /**
     * Field 0 gets a fixed font file spec when traditional display is off; every other case
     * returns null, leaving the font as is.
     */
    public static String getFontOverride(CardItem cardItem, int fieldIndex) {
        boolean showTraditional = settings.controller.getSettings().isTraditional();
        if (fieldIndex == 0 && !showTraditional)
            return "* TaiwanKai.ttf";
        else
            return null;
    }

    /**
     * Takes colour slot 3 of the deck config, with a fixed fallback colour when that slot is
     * unset.
     */
    public static String getColorHex(DeckConfig deckConfig) {
        ColorValue color = deckConfig.getColorValue(3);
        if (color == null)
            color = ColorValue.fromHex("808080ff");
        return color.getHex();
    }

    /**
     * Filters a deck for the search text and sorts filteredCards. needsSave marks a card still in
     * play; each pass clears it on cards that drop out. The returned flag tells the caller whether
     * reviewed (meaning) matches or buried (pinyin) matches are shown.
     */
    static public boolean applyFilter(Deck2 deck, String find, boolean exactTones, boolean autoApply) {
        if (deck.filteredCards == null)
            deck.filteredCards = new ArrayList();
        // filteredCards is refilled from the deck only when empty, so an earlier, already narrowed
        // list is kept and sorted again.
        if (deck.filteredCards.size() == 0)
            deck.filteredCards.addAll(deck.getCards());
        // The search index is built on first use.
        if (!deck.getSearchIndex().ready)
            deck.getSearchIndex().build();
        boolean chinese = false;
        // For type 2, entries of category "P", or "T" in traditional mode, or "S" in simplified
        // mode leave the candidate set before any matching.
        if (deck.getType() == 2) {
            for (CardItem item : (ArrayList<CardItem>) deck.getCards()) {
                if (item.needsSave) {
                    WordEntry entry = (WordEntry) getWordEntries().get(item.getSlot() - 1);
                    boolean showTraditional = settings.controller.getSettings().isTraditional();
                    if (entry.category.equals("P") ||
                            (showTraditional && entry.category.equals("T")) ||
                            (!showTraditional && entry.category.equals("S")))
                        item.needsSave = false;
                }
            }
        }
        // An empty or null query leaves the cards and the order as they are and returns autoApply
        // unchanged.
        if (find == null || find.length() == 0) {
            // do nothing
        } else {
            boolean validText = find.length() != 0;
            if (validText) {
                // A first char at or above 0x3400 counts as Chinese and uses exact character
                // matching; any other query is matched as English or pinyin.
                if (find.charAt(0) >= 0x3400) {
                    chinese = true;
                    narrowFilter(deck, find);
                    autoApply = false;
                } else {
                    autoApply = searchMatch(deck, find, exactTones, autoApply);
                }
            }
            // Chinese results sort by recall except in type-2 decks; Latin results sort by score
            // when meaning matches are shown and by rank otherwise.
            if (validText) {
                if (chinese) {
                    if (deck.getType() != 2) {
                        sortByRecall(deck.filteredCards);
                    }
                } else {
                    if (autoApply)
                        VocabHelper.sortByScore(deck.filteredCards);
                    else
                        VocabHelper.sortByRank(deck.filteredCards);
                }
            }
        }
        return autoApply;
    }

    /**
     * Scores each candidate against the query in two ways: as English words (reviewed) and as
     * pinyin syllables (buried). It then keeps the set to show and returns true when the reviewed
     * set was kept.
     */
    public static boolean searchMatch(Deck2 deck, String find, boolean exactTones, boolean autoApply) {
        String[] parts = find.split(" ", -1);
        ArrayList segments = new ArrayList();
        // segmentPinyin is applied to the whole query, so "nihao" gives segments "ni" and "hao"
        // while parts stays ["nihao"].
        String[] pinyinSegs = segmentPinyin(find).split(" ");
        // the segments are used only when all but the last one are known syllables
        for (int i = 0; ; i++) {
            // With "ni hao", "ni" is a known syllable, so both segments are kept; a first segment
            // that is not a syllable leaves segments empty and turns pinyin matching off.
            if (i >= pinyinSegs.length - 1) {
                for (String word : pinyinSegs)
                    segments.add(word);
                break;
            }
            if (!VocabHelper.isSyllable(pinyinSegs[i]))
                break;
        }

        int reviewCount = 0;
        int bufferedCount = 0;
        // Only cards still in play are scored; both flags are reset first so earlier searches
        // leave no trace.
        for (CardItem item : (ArrayList<CardItem>) deck.getCards()) {
            if (!item.needsSave)
                continue;
            item.setReviewed(false);
            item.setBuried(false);
            boolean reviewed = true;
            boolean buffered = segments.size() != 0;
            if (deck.getType() == 1) {
                WordCard card = (WordCard) getCards().get(item.getSlot() - 1);
                card.score = 0;
                card.rank = 0;
                // Cards with no tokens can never be meaning matches.
                reviewed = card.tokens != null;
                if (reviewed) {
                    for (String part : parts) {
                        // ranking starts at 3 and drops by 1 at each "|" token, so a part found in
                        // an earlier token group scores more.
                        int ranking = 3;
                        boolean match = false;
                        for (String token : card.tokens) {
                            if (token.equals("|")) {
                                ranking--;
                            } else if (token.startsWith(part)) {
                                card.score += ranking;
                                // A prefix-only hit loses a point: with tokens ["go", "|",
                                // "going"], the part "go" scores 3, but a part matching only
                                // "going" would score 2 - 1 = 1.
                                if (token.length() != part.length())
                                    card.score--;
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                            reviewed = false;
                            break;
                        }
                    }
                }
                // Segments must match syllables in order, each one after the syllable the previous
                // segment matched.
                if (buffered) {
                    int lastSyllableIndex = -1;
                    boolean lastMatch = false;
                    for (int segIndex = 0; segIndex < segments.size(); segIndex++) {
                        String seg = (String) segments.get(segIndex);
                        boolean match = false;
                        boolean isLast = segIndex == segments.size() - 1;
                        // The search resumes after the last matched syllable, so the same syllable
                        // cannot match twice.
                        for (int syllableIndex = lastSyllableIndex + 1; syllableIndex < card.syllables.length; syllableIndex++) {
                            String syl = card.syllables[syllableIndex];
                            if (syl.startsWith(seg)) {
                                // A syllable equal to the segment, or one char longer (its tone
                                // digit), is a tone match; a looser prefix passes only for the
                                // last segment, and only when exactTones is off.
                                boolean isToneMatch = seg.length() + 1 == syl.length() ||
                                        seg.length() == syl.length();
                                if (isToneMatch || isLast && !exactTones) {
                                    match = true;
                                    // Earlier syllables weigh more: index 0 adds 12, 1 adds 9, 2
                                    // adds 6, 3 adds 3, and index 4 or later adds 1.
                                    int extra = (4 - syllableIndex) * 3;
                                    if (extra < 1)
                                        extra = 1;
                                    card.rank += extra;
                                    lastSyllableIndex = syllableIndex;
                                    if (isLast)
                                        lastMatch = isToneMatch;
                                    break;
                                }
                            }
                        }
                        // Alternate syllables are tried only when the main ones miss and etymology
                        // is shown; they continue from the same lastSyllableIndex.
                        if (!match && card.altSyllables != null && settings.controller.getSettings().isShowEtymology()) {
                            for (int syllableIndex = lastSyllableIndex + 1; syllableIndex < card.altSyllables.length; syllableIndex++) {
                                String syl = card.altSyllables[syllableIndex];
                                if (syl.startsWith(seg)) {
                                    boolean isToneMatch = seg.length() + 1 == syl.length() ||
                                            seg.length() == syl.length();
                                    if (isToneMatch || isLast && !exactTones) {
                                        match = true;
                                        int extra = (4 - syllableIndex) * 3;
                                        if (extra < 1)
                                            extra = 1;
                                        card.rank += extra;
                                        lastSyllableIndex = syllableIndex;
                                        if (isLast)
                                            lastMatch = isToneMatch;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!match) {
                            buffered = false;
                            break;
                        }
                    }
                    // One bonus point when the last segment matched with its tone, and one more
                    // when the segment count equals the syllable count: "ni hao" against ni3 hao3
                    // gives 12 + 9 + 1 + 1 = 23.
                    if (lastMatch)
                        card.rank++;
                    if (segments.size() == card.syllables.length)
                        card.rank++;
                }
            } else if (deck.getType() == 2) {
                WordEntry item2 = (WordEntry) getWordEntries().get(item.getSlot() - 1);
                item2.matchCount = 0;
                item2.score = 0;
                // altMeaning is searched instead of english when present; a card with neither
                // drops out of the meaning matches.
                String meaning = item2.altMeaning != null ? item2.altMeaning : item2.english;
                reviewed = meaning != null;
                if (reviewed) {
                    for (String part : parts) {
                        if (meaning.contains(part))
                            item2.matchCount++;
                        else {
                            reviewed = false;
                            break;
                        }
                    }
                }
                // Type-2 entries take part in pinyin matching only for a single-segment query.
                if (segments.size() != 1)
                    buffered = false;
                if (buffered) {
                    buffered = false;
                    String segment = (String) segments.get(0);
                    String[] pinyin = item2.getPinyinParts();
                    if (pinyin != null) {
                        for (String pinyinPart : pinyin) {
                            if (pinyinPart.startsWith(segment)) {
                                boolean hasTone = segment.length() + 1 == pinyinPart.length() ||
                                        segment.length() == pinyinPart.length();
                                // A toned prefix match scores 2 and a looser one 1; only the first
                                // matching pinyin part counts.
                                item2.score += hasTone ? 2 : 1;
                                buffered = true;
                                break;
                            }
                        }
                    }
                }
            } else if (deck.getType() == 3) {
                // to do
                settings.utils.logWarning("to do");
                // Type-3 cards always count as meaning matches.
                reviewed = true;
            }
            if (reviewed) {
                item.setReviewed(true);
                reviewCount++;
            }
            if (buffered) {
                item.setBuried(true);
                bufferedCount++;
            }
        }
        boolean showReviewed;
        // When only pinyin matches exist, they are shown; otherwise meaning matches are shown when
        // they are the only kind or when autoApply is set. With no matches at all, the result is
        // autoApply, and every card drops out either way.
        if (bufferedCount != 0 && reviewCount == 0)
            showReviewed = false;
        else
            showReviewed = bufferedCount == 0 && reviewCount != 0 || autoApply;
        for (CardItem item : (ArrayList<CardItem>) deck.getCards()) {
            if (!item.needsSave)
                continue;
            // Keeps reviewed cards when showReviewed is true and buried cards when it is false;
            // every other card loses needsSave.
            if ((!showReviewed || !item.isReviewed()) &&
                    (showReviewed || !item.isBuried())) {
                item.needsSave = false;
            }
        }
        return showReviewed;
    }

    /**
     * Strips one trailing tone digit 1 to 5 and looks the rest up in the syllable set: "hao3"
     * passes; null and "" give false.
     */
    public static boolean isSyllable(String word) {
        if (word == null || word.length() == 0)
            return false;
        String syllable = word, lastChar = word.substring(word.length() - 1, word.length());
        if (lastChar.equals("1") || lastChar.equals("2") || lastChar.equals("3") ||
                lastChar.equals("4") || lastChar.equals("5")) {
            syllable = word.substring(0, word.length() - 1);
        }
        return pinyinSyllables.containsKey(syllable);
    }

    /**
     * Exact character search: type-1 cards whose characters contain the query stay in play with
     * buried set and a rank; type-2 entries stay only when their word equals the query.
     */
    static public void narrowFilter(Deck2 deck, String find) {
        for (CardItem item : (ArrayList<CardItem>) deck.getCards()) {
            if (!item.needsSave)
                continue;
            if (deck.getType() == 1) {
                WordCard card = (WordCard) getCards().get(item.getSlot() - 1);
                card.rank = 0;
                int sortMode = settings.controller.getSettings().getSortMode();
                boolean showTraditional = settings.controller.getSettings().isTraditional();
                int result = 0;
                // A card with no traditional form is matched on simplified only.
                if (card.traditional == null) {
                    if (card.simplified.contains(find))
                        result = 1;
                } else {
                    if (showTraditional) {
                        if (card.traditional.contains(find))
                            result = 2;
                    } else {
                        if (card.simplified.contains(find))
                            result = 1;
                    }
                    // Sort mode 2 also tries simplified, and a higher sort mode also tries
                    // traditional, when the displayed script gave no match.
                    if (result == 0 && sortMode >= 2) {
                        if (sortMode == 2) {
                            if (card.simplified.contains(find))
                                result = 1;
                        } else {
                            if (card.traditional.contains(find))
                                result = 2;
                        }
                    }
                }
                // buried marks a match for RecallComparator; cards that do not match also lose
                // needsSave.
                item.setBuried(result != 0);
                if (result == 0) {
                    item.needsSave = false;
                } else if (result == 1) {
                    // Since the word contains the query, equal length means an exact match (rank
                    // 2); a prefix match gets rank 1, any other position 0.
                    if (card.simplified.length() == find.length()) {
                        card.rank = 2;
                    } else if (card.simplified.startsWith(find)) {
                        card.rank = 1;
                    }
                } else {
                    if (card.traditional.length() == find.length()) {
                        card.rank = 2;
                    } else if (card.traditional.startsWith(find)) {
                        card.rank = 1;
                    }
                }
            } else if (deck.getType() == 2) {
                WordEntry item2 = (WordEntry) getWordEntries().get(item.getSlot() - 1);
                item2.score = 0;
                // Type-2 entries need the whole word to equal the query; containment is not
                // enough.
                if (!item2.word.equals(find))
                    item.needsSave = false;
            } else if (deck.getType() == 3) {
                settings.utils.logWarning("to do");
            }
        }
    }

    /**
     * Sends one card report and returns an error message, or null on success; the request runs on
     * the caller's thread.
     */
    public static String submitFeedback(Deck2 deck, CardItem cardItem, String feedback) {
        HashMap map;
        SyncData data = new SyncData();
        data.sourceAction = "Feedback";
        Feedback fb = new Feedback();
        fb.deckId = deck.getType();
        fb.cardId = cardItem.getSlot();
        // Newlines become "; " so the report stays on one line.
        fb.userFeedback = feedback.replace("\n", "; ");
        fb.deckName = deck.getTitle();
        fb.traditional = cardItem.getFieldValue(0);
        fb.pinyin = cardItem.getFieldValue(1);
        fb.english = cardItem.getFieldValue(2);
        fb.deviceId = settings.utils.getDeviceId();
        fb.submitDate = new Date();
        data.feedback = fb;
        map = data.toMap();
        // Posts the JSON of the SyncData map to the server's /api/Vocab path.
        HttpResponse fbResponse = settings.utils.request(getServerUrl() + "/api/Vocab", settings.utils.toJson(map));
        if (fbResponse.error != null)
            return fbResponse.error;
        SyncData responseData = SyncData.fromMap(fbResponse.json);
        // A reply without an Action key is treated as invalid even when the request raised no
        // error.
        if (responseData.sourceAction == null)
            return "Invalid response from server.";
        return null;
    }

}
