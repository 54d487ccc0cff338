package ru.qualevo.IronSource_InMobi;

public final class R {

    private R() {
    }
}
