/*
 * Lists the kinds of file that are told apart by extension, each with its extension text, plus a
 * fallback constant for every other file.
 */
package io.toro.martini.ide;

enum FileExtension {
    FLUX("flux"),
    GLOOP_MODEL("model"),
    GLOOP_SERVICE("gloop"),
    GLOOP_TEMPLATE("gtpl"),
    GROOVY("groovy"),
    UNRECOGNIZED("");

    private final String fileExtension;

    FileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
