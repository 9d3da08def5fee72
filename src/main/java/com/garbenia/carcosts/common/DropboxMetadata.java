/*
 * Pairs a Dropbox FileMetadata result with an error string, which starts as "0".
 */
package com.garbenia.carcosts.common;

import com.dropbox.core.v2.files.FileMetadata;

public class DropboxMetadata {
    public FileMetadata metadata=null;
    public String errmsg="0";

}
