/*
 * Declares six app states as an enum, with no fields or behaviour.
 */
package app.ui2;

public enum AppStatus {
    DOWNLOAD, UPDATE, OPEN, INCOMPATIBLE, NO_LINK, DOWNLOADING
}
