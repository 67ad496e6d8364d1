#!/usr/bin/env python3
"""Writes src/main/assets/Flashcards.sql: the app's card database (SQLite) with the tables and columns the code's
SQL reads and writes, no decks, and the built-in app themes: one theme group (Theme row of type 3) holding
built-in themes (type 4) that name their built-in definition by index (Theme.getThemeBlobByIndex) in Blob1
(byte 0 flags, bit 0 built-in; byte 1 the index; 8 bytes); and the built-in card themes (CardTheme rows of group
"Basic", each its own base theme, BaseThemeID = ThemeID, whose Settings Reset to Default reads back; "Name<TAB>Value"
lines as card.Deck reads them, colours as rrggbbaa). Run from the project's root:
python3 tools/make-flashcards-db.py"""
import os
import sqlite3

PATH = os.path.join('src', 'main', 'assets', 'Flashcards.sql')

SCHEMA = """
create table Deck (DeckID integer primary key, ParentID integer not null default 0, SortOrder integer not null default 0,
    DeckType integer not null default 0, Name text not null default '', Options text, Info text);
create table Card (CardID integer primary key, DeckID integer not null, SideText text, Media_Notes text, NumericBlob blob);
create index CardDeck on Card (DeckID);
create table Category (CategoryID integer primary key, DeckID integer not null, GroupIndex integer not null,
    CategoryName text, SortOrder integer not null default 0, CloudID integer not null default 0);
create index CategoryDeck on Category (DeckID);
create table Theme (ThemeID integer primary key, ParentID integer not null default 0, ThemeType integer not null,
    Name text, BaseDef text, UserDef text, Extra text, Blob1 blob, SortOrder integer not null default 0);
create table CardTheme (ThemeID integer primary key, GroupName text not null default '', Name text not null default '',
    BaseThemeID integer not null default 0, Settings text, SortOrder integer not null default 0,
    Hidden integer not null default 0);
"""

os.makedirs(os.path.dirname(PATH), exist_ok=True)
if os.path.exists(PATH):
    os.remove(PATH)
db = sqlite3.connect(PATH)
db.executescript(SCHEMA)

GROUP_TYPE, THEME_TYPE, BUILT_IN = 3, 4, 1
# The plain-colour built-in looks, by the names and indexes Theme.java defines them under.
THEMES = [('Default', 0), ('White', 6), ('Green', 2), ('Marine / Tan', 3), ('Dark Blue', 4), ('Sunburst', 5)]
group = db.execute('insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)',
                   (None, 0, GROUP_TYPE, 'Basic', None, None, '', bytes(8), 0)).lastrowid
for order, (name, index) in enumerate(THEMES):
    db.execute('insert into Theme values (?, ?, ?, ?, ?, ?, ?, ?, ?)',
               (None, group, THEME_TYPE, name, None, None, '', bytes([BUILT_IN, index, 0, 0, 0, 0, 0, 0]), order))

# Card themes: (name, card style 0 clear .. 5 full, background, card, text, icon colour 0 white / 1 black, background picture).
CARD_THEMES = [('Plain', 2, 'd9d9d9ff', 'ffffffff', '000000ff', 1, None),
               ('Custom Colors', 3, 'e6e6e6ff', 'ffffffff', '000000ff', 1, None),
               ('Dark', 2, '1a1a1aff', '333333ff', 'ffffffff', 0, None),
               ('Sepia', 0, 'f2ead9ff', 'ffffffff', '3d2b1fff', 1, None)]
for order, (name, style, background, card, text, icons, picture) in enumerate(CARD_THEMES):
    settings = [('Card Style', style), ('Background Color', background)]
    settings += [('Card Color %d' % side, card) for side in range(1, 6)] + [('Text Color %d' % side, text) for side in range(1, 6)]
    settings += [('Top Icon Color', icons), ('Top Icon Opacity', 100), ('Bottom Icon Color', icons), ('Bottom Icon Opacity', 100),
                 ('Bottom Text Color', text), ('Bottom Text Background', '00000000'), ('Shadow Strength', 30)]
    if picture:
        settings.append(('Background Picture', picture))
    db.execute('insert into CardTheme values (?, ?, ?, ?, ?, ?, ?)',
               (order + 1, 'Basic', name, order + 1, ''.join('%s\t%s\r\n' % pair for pair in settings), order, 0))
db.commit()
db.close()
print('wrote', PATH)
