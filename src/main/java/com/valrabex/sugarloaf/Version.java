/*
 * Holds the version numbers as constants and prints the joined string, 1.3.52, when run as a
 * program; the private constructor keeps the class from being instantiated.
 */
package com.valrabex.sugarloaf;

/**
 * バージョン
 */
public final class Version {
    /** メジャーバージョン */
    public static final int MAJOR_VERSION = 1;

    /** マイナーバージョン */
    public static final int MINOR_VERSION = 3;

    /** アップデートバージョン */
    public static final int UPDATE_VERSION = 52;
    
    /** バージョン文字列 */
    public static final String VERSION_STR = MAJOR_VERSION + "." + MINOR_VERSION + "." + UPDATE_VERSION;

    /**
     * クラスコンストラクタ
     */
    private Version() {
        super();
    }

    /**
     * バージョンを出力する。
     * @param args  コマンドライン引数
     */
    public static void main(String[] args) {
        System.out.println(VERSION_STR);
    }
}
