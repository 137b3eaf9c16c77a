/*
 * Gives a card's title and description. It prefers text set on the card itself, then the card at
 * the same original slot in the owner deck's parent, then string-array resources indexed by slot.
 */
package com.mimeno.utarot;

import android.text.TextUtils;

import res.StringArrays;

import java.util.HashMap;

public class CardText {

	/**
	 * Empty strings are stored as null so the getters fall back to defaults; originalPosition
	 * keeps the starting slot for partner lookup even if position later changes.
	 */
	CardText(Deck owner, int pos, String title, String description) {
		this.owner = owner;
		this.position = pos;
		this.originalPosition = pos;
		this.title = TextUtils.isEmpty(title) ? null : title;
		this.description = TextUtils.isEmpty(description) ? null : description;		
	}


	/**
	 * The reversed slot (position equal to specialSuit) maps to array index 4. An index beyond the
	 * array yields "".
	 */
	private String getStringFromArray(int id) {
		String texts[] = UApp.instance.getResources().getStringArray(id);
		int index = position;
		if (index == owner.specialSuit) {
			index = 4;
		}
		return index < texts.length ? texts[index] : "";
	}


	public CardText getPartner() {
		Deck parent = owner.getParent();
		return parent != null ? parent.suit(originalPosition) : null;
	}



	/**
	 * Through getBaseName this climbs the parent chain until a card has its own title or no
	 * parent; only the top deck reads the resource array.
	 */
	public String getDefaultTitle() {
		CardText partner = getPartner();
		if (partner != null) {
			return partner.getBaseName();
		}
		return getStringFromArray(StringArrays.cardTitles);
	}



	public String getDefaultDescription() {
		CardText partner = getPartner();
		if (partner != null) {
			return partner.getDescription();
		}
		return getStringFromArray(StringArrays.cardDescriptions);
	}



	public String getBaseName() {
		return title != null ? title : getDefaultTitle();		
	}



	public String getDescription() {
		// The special suit never has a description, even when one has been set.
		if (isSpecialSuit()) return null;
		return description != null ? description : getDefaultDescription();
	}



	public String getOwnTitle() {
		return title;
	}
	
	
	
	public String getOwnDescription() {
		return description;
	}



	/**
	 * Same test getStringFromArray uses to choose array index 4.
	 */
	public boolean isSpecialSuit() {
		return position == owner.specialSuit; 
	}
	
	
	
	public void setTitle(String title) {
		this.title = TextUtils.isEmpty(title) ? null : title;		
	}
	
	
	
	public void setDescription(String desc) {
		this.description = TextUtils.isEmpty(desc) ? null : desc;		
	}

	private String title, description;
	public Deck owner;
	public HashMap attributeValues;
	public int originalPosition;
	public int position;

}
