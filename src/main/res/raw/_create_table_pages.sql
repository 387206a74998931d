CREATE TABLE pages (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, background_id INTEGER, modification_time INTEGER)
