CREATE TABLE metadata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, modification_time INTEGER, uuid TEXT)
