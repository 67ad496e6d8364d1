#!/usr/bin/env python3
"""Writes src/main/assets/Flashcards.sql: the app's card database (SQLite) with the tables and columns the code's
SQL reads and writes, no decks, and the built-in app themes: one theme group (Theme row of type 3) holding
built-in themes (type 4) that name their built-in definition by index (Theme.getThemeBlobByIndex) in Blob1
(byte 0 flags, bit 0 built-in; byte 1 the index; 8 bytes). Run from the project's root:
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
db.commit()
db.close()
print('wrote', PATH)
