package ui;

/**
 * The colours a card is drawn with: its frame, the ground around the picture and the text.
 */
public class Colors {
    public final int frame;
    public final int background;
    public final int text;

    public Colors(int frame, int background, int text) {
        this.frame = frame;
        this.background = background;
        this.text = text;
    }
}
