package com.symevia.jlgproapps.EnglishQuestionnaire;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
