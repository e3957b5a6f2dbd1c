package unnamed;

/** A text screen that asks for OK, or YES and NO */

public final class Dialog extends InfoScreen {
}
