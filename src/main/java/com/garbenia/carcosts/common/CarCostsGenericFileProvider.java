package com.garbenia.carcosts.common;

import androidx.core.content.FileProvider;

//Eigener FileProvider der App
public class CarCostsGenericFileProvider extends FileProvider {
}
