package com.dorraro.photovideoeditor.utils;

/**
 * Reads a theme's json.txt, which is encrypted with the same scheme as the API.
 */
public class DecriptJsonScript extends DecriptScript {
}
