package com.synolix.xciptv.EPG;

/**
 * A guide programme read from the database. The guide screen keeps a list of them, which nothing
 * fills yet.
 */
public class EPGProgramme {
}
