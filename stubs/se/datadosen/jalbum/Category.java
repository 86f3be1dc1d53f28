// Stand-in of the host program's API: the kinds of album objects.
package se.datadosen.jalbum;

public enum Category {
    folder, webPage, image, audio, video, other
}
