package io.dcloud.uniplugin.csj.ad;

public final class R {
    private R() {
    }
}
