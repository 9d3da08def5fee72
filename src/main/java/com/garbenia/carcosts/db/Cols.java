/*
 * Column names shared by FotoTbl and DBZugriff. The creation and update timestamps live in the
 * generic plh0 and plh1 columns.
 */
package com.garbenia.carcosts.db;

import android.provider.BaseColumns;

interface Cols {
	String ID = BaseColumns._ID;
	String TITLE = "title";
	String CREATION_TS = "plh0";
	String UPDATE_TS = "plh1";
	String PLH2 = "plh2";
	String FILE_NAME = "file_name";
	String PATH_TYPE = "path_type";
	String PATH = "path";
	String ENTRY_TYPE = "entry_type";
	String ENTRY_ID = "entry_id";
	String ORDER = "foto_order";
}
