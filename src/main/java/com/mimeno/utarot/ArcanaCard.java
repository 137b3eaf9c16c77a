/*
 * Works out a card's display names and attribute texts, falling back from the card's own data to
 * the parent deck's card at linkedIndex. getLinkedCard is the only way to the parent, so a deck
 * with no parent, or a linkedIndex outside the parent's cards, ends every fallback there.
 * getFullName, getBaseName and getRankName call each other across that link, so a name can come
 * from a deck several levels up.
 */
package com.mimeno.utarot;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * One card of a deck. cardIndex is the card's position in the deck, and indexInSuit its rank
 * within its suit (0 = Ace ... 13 = King for the regular suits, 0 = The Fool for the special suit).
 */
public class ArcanaCard {
    public Deck deck;
    public int cardIndex;
    public CardText suit;
    /**
     * Index of the counterpart card in the parent deck; 1000000 means none.
     */
    public int linkedIndex;
    /**
     * The user's choice of parent card in a custom deck: -1 is the default mapping, 1000000 none.
     */
    public int selectedIndex = -1;
    /**
     * The user's note for this card.
     */
    public String description;
    /**
     * Attribute values of this card: attribute name to text.
     */
    public HashMap attributeValues;
    /**
     * On a root deck's card: descendant deck to that deck's card linked here from another position.
     */
    public HashMap fallbackCards;

    private final int indexInSuit;
    private final String name;
    private String customName;

    public ArcanaCard(Deck deck, CardText suit, int cardIndex, int indexInSuit, String name, int linkedIndex) {
        this.deck = deck;
        this.suit = suit;
        this.cardIndex = cardIndex;
        this.indexInSuit = indexInSuit;
        // Empty names are kept as null, so the naming methods only need to test for null.
        this.name = TextUtils.isEmpty(name) ? null : name;
        // Passing -1 links the card to the parent card at its own position.
        this.linkedIndex = linkedIndex != -1 ? linkedIndex : cardIndex;
    }

    /**
     * The parent deck's card this one stands for, or null.
     */
    private ArcanaCard getLinkedCard() {
        Deck parent = deck.getParent();
        // Any index outside 0..cardCount-1 gives null rather than failing.
        if (parent == null || linkedIndex < 0 || linkedIndex >= parent.cardCount()) return null;
        return parent.card(linkedIndex);
    }

    /**
     * The user's name wins, then the deck file's name. Otherwise a special-suit card takes its
     * parent card's name, and a suit card is its rank name and the suit text, e.g. "Ace of Wands".
     */
    public String getFullName() {
        if (customName != null) return customName;
        if (name != null) return name;
        // A special-suit card without a name of its own is named wholly after its parent card,
        // with no suit text added.
        if (suit.isSpecialSuit()) {
            ArcanaCard linked = getLinkedCard();
            return linked != null ? linked.getFullName() : getBaseName();
        }
        String suitText = suit.getDescription();
        // The suit text follows after one space, and only when the suit has some.
        return TextUtils.isEmpty(suitText) ? getRankName() : getRankName() + " " + suitText;
    }

    private String getRankName() {
        // The deck's low-card name for this rank wins; otherwise the base name, which looks at the
        // parent card first.
        String low = deck.getLowCardName(indexInSuit);
        return low != null ? low : getBaseName();
    }

    /**
     * The default name without the suit part and without this deck's own names: the rank name
     * (special-suit name) of the parent card, else the deck file's name, else the number.
     */
    public String getBaseName() {
        ArcanaCard linked = getLinkedCard();
        // A special-suit parent lends its full name and a suit parent only its rank name, because
        // getFullName adds this card's own suit text.
        if (linked != null) return suit.isSpecialSuit() ? linked.getFullName() : linked.getRankName();
        if (name != null) return name;
        // Special-suit numbers are 0-based and the others 1-based, so indexInSuit 0 shows as "0"
        // in the special suit and as "1" in a regular one.
        return String.valueOf(suit.isSpecialSuit() ? indexInSuit : indexInSuit + 1);
    }

    /**
     * The parent card's name when this card is shown under another name, else null.
     */
    public String getSubtitle() {
        ArcanaCard linked = getLinkedCard();
        if (linked == null) return null;
        String subtitle = linked.getFullName();
        // Compared with this card's own full name, so a card that already shows its parent's name
        // gets no subtitle.
        return subtitle.equals(getFullName()) ? null : subtitle;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        // Setting empty text clears the custom name, so getFullName falls back again.
        customName = TextUtils.isEmpty(name) ? null : name;
    }

    public boolean hasDescription() {
        return Deck.isNotBlank(description);
    }

    /**
     * The card's value for attr (or for the attribute it refers to), else its suit's value, else,
     * with inherit_val or on a custom deck's card, which has no texts of its own, the parent
     * card's. translate runs the value through the attribute's dictionary, with pictures when
     * addPics is set.
     */
    public String resolveText(Deck.Attribute attr, boolean translate, boolean addPics) {
        // An attribute with ref reads the values stored under the referred attribute's name.
        String key = attr.ref != null ? attr.ref.name : attr.name;
        if (key == null) return null;
        String value = null;
        // At each step the card's own value is tried, then its suit's. The walk moves on to the
        // linked parent card only when the attribute inherits or the current card's deck is
        // custom. It stops at the first value found or when getLinkedCard gives null.
        for (ArcanaCard card = this; card != null; card = attr.inheritValue || card.deck.custom ? card.getLinkedCard() : null) {
            if (card.attributeValues != null) value = (String) card.attributeValues.get(key);
            if (value == null && card.suit.attributeValues != null)
                value = (String) card.suit.attributeValues.get(key);
            if (value != null) break;
        }
        // Translation runs once, on whichever card's value was found.
        if (translate && attr.dict != null) value = attr.translate(value, addPics, false);
        return value;
    }
}
