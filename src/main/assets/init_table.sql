CREATE TABLE layer (_id INTEGER PRIMARY KEY AUTOINCREMENT, memotitle TEXT, dateTime INTEGER, kind INTEGER, foreground BLOB, background BLOB);
