/*
 * Keeps two lists of spread templates and a tree of folders that arranges them, stored in
 * spr_folders.dat. The built-in spreads are parsed from XML assets, and the user-composed ones are
 * loaded from .stempl files. Both lists share one index space, built-in first and local after,
 * used by getSpreadAt, indexOfSpread and getSpreadCount. loadSpreads and loadLocalSpreads must run
 * before loadFolders, because folder entries are resolved against the lists: changed spreads by
 * timestamp among local ones, others by id among built-in ones. replaceLocalSpread and
 * deleteSpread update list and tree, while removeFolder also saves the tree through saveFolders in
 * the layout readFolder expects.
 */
package com.mimeno.utarot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import util.AppLog;

public class SpreadManager {

	/**
	 * Built-in spreads, filled by the front load of parseSpreadXml; they take combined indices 0
	 * to size-1.
	 */
	private ArrayList spreads = new ArrayList();
	/**
	 * User spreads from .stempl files; in the combined index they follow the built-in ones.
	 */
	private ArrayList localSpreads = new ArrayList();
	/**
	 * The root has no parent and no name, and collects spreads not placed in any folder.
	 */
	FolderNode root = new FolderNode();

	/**
	 * Items are listed subfolders first, then spreads, and getItem indexes across both.
	 */
	class FolderNode {

		FolderNode parent;
		ArrayList<FolderNode> subFolders = new ArrayList<FolderNode>();
		String name;
		ArrayList spreads = new ArrayList();


		void clear() {
			subFolders.clear();
			spreads.clear();
		}


		Object getItem(int index) {
			if (index >= getCount()) return null;
			// Example: with 2 subfolders and 3 spreads, index 3 gives spreads.get(1), and index 5
			// returns null from the check above.
			return index < subFolders.size() ? subFolders.get(index) : spreads.get(index-subFolders.size());
		}


		boolean isRoot() {
			return parent==null;
		}


		/**
		 * Must read fields in exactly the order writeFolder writes them. The version is read only
		 * to advance the stream. Changed spreads are looked up by timestamp and unchanged ones by
		 * spread id. References that no longer resolve are dropped. Each match is removed from
		 * usedSpreads, so the caller can append the leftovers to root.
		 */
		void readFolder(DataInputStream s, boolean root, ArrayList usedSpreads) throws IOException {
			int version = s.readInt();
			if (!root) {
				name = s.readUTF();
			}
			int count = s.readInt();
			int i;
			for (i=0; i<count; ++i) {
				FolderNode child = addSubFolder();
				child.readFolder(s, false, usedSpreads);
			}
			count = s.readInt();
			for (i=0; i<count; ++i) {
				SpreadTemplate spr = null;
				// The flag written by writeFolder picks the key that follows: a timestamp for
				// changed spreads, an id for built-in ones.
				if (s.readBoolean()) {
					long ts = s.readLong();
					spr = findLocalSpread(ts);
				} else {
					int rev = s.readInt();
					spr = findSpreadById(rev);
				}
				if (spr != null) {
					spreads.add(spr);
					usedSpreads.remove(spr);
				}
			}
		}


		FolderNode addSubFolder() {
			FolderNode n = new FolderNode();
			n.parent = this;
			subFolders.add(n);
			return n;
		}


		/**
		 * Unchanged spreads are rebound to the built-in spread with the same id
		 */
		void fixReferences() {
			// Changed spreads are left as they are; only the others are swapped for the current
			// built-in object with their id.
			int count = spreads.size();
			for (int i=0; i<count; ++i) {
				SpreadTemplate spr = (SpreadTemplate)spreads.get(i);
				if (!spr.changed) {
					spreads.set(i, findSpreadById(spr.id));
				}
			}			
			for (Iterator it=subFolders.iterator(); it.hasNext(); ) {
				FolderNode child = (FolderNode)it.next();
				child.fixReferences();
			}
		}


		/**
		 * Searches depth first and removes only the first occurrence found.
		 */
		boolean removeSpread(SpreadTemplate spr) {
			if (spreads.remove(spr)) {
				return true;
			} else {
				Iterator it = subFolders.iterator();
				while (it.hasNext()) {
					FolderNode child = (FolderNode)it.next();
					if (child.removeSpread(spr)) return true;
				}
			}
			return false;
		}


		/**
		 * Searches depth first and replaces only the first occurrence found.
		 */
		boolean replaceSpread(SpreadTemplate oldSpr, SpreadTemplate newSpr) {
			int index = spreads.indexOf(oldSpr);
			if (index != -1) {
				spreads.set(index, newSpr);
				return true;
			} else {
				Iterator it = subFolders.iterator();
				while (it.hasNext()) {
					FolderNode child = (FolderNode)it.next();
					if (child.replaceSpread(oldSpr, newSpr)) return true;
				}
			}
			return false;
		}


		/**
		 * The layout must stay in step with readFolder. A spread's changed flag decides whether a
		 * timestamp or a spread id follows it.
		 */
		void writeFolder(DataOutputStream s, boolean root) throws IOException {
			// Always written as 0; readFolder reads it and ignores it.
			int version = 0;
			s.writeInt(version);
			if (!root) {
				s.writeUTF(name);
			}
			s.writeInt(subFolders.size());
			Iterator it = subFolders.iterator();
			while (it.hasNext()) {
				FolderNode n = (FolderNode)it.next();
				n.writeFolder(s, false);
			}
			s.writeInt(spreads.size());
			it = spreads.iterator();
			while (it.hasNext()) {
				SpreadTemplate spr = (SpreadTemplate)it.next();
				s.writeBoolean(spr.changed);
				if (spr.changed) {
					s.writeLong(spr.timestamp);
				} else {
					s.writeInt(spr.id);
				}
			}
		}


		int getCount() {
			return subFolders.size() + spreads.size();
		}
	}

	
	/**
	 * Only the folder's own spreads move to root; its subfolders are removed along with it, and
	 * the tree is saved at once.
	 */
	void removeFolder(FolderNode n) {
		if (n.isRoot()) return;
		Iterator it = n.spreads.iterator();
		while (it.hasNext()) {
			SpreadTemplate spr = (SpreadTemplate)it.next();
			root.spreads.add(spr);
		}
		n.parent.subFolders.remove(n);
		saveFolders();
	}


	/**
	 * Removes the template file from the migrated directory, then the entry from the local list
	 * and from the tree; the tree is not saved here.
	 */
	void deleteSpread(SpreadTemplate spr) {
		String name = spr.buildFileName();
		File folder = UApp.instance.getMigratedDir();
		if (folder != null) {
			new File(folder, name).delete();
		}
		localSpreads.remove(spr);
		root.removeSpread(spr);
	}


	SpreadTemplate findLocalSpread(long timestamp) {
		Iterator it = localSpreads.iterator();
		while (it.hasNext()) {
			SpreadTemplate spr = (SpreadTemplate)it.next();
			if (spr.timestamp == timestamp) {
				return spr;
			}
		}
		return null;
	}


	SpreadTemplate findSpreadById(int id) {
		Iterator it = spreads.iterator();
		while (it.hasNext()) {
			SpreadTemplate spr = (SpreadTemplate)it.next();
			if (spr.id == id) {
				return spr;
			}
		}
		return null;
	}


	/**
	 * Example: with 10 built-in spreads, index 12 gives localSpreads.get(2); an index past both
	 * lists throws from ArrayList.get.
	 */
	SpreadTemplate getSpreadAt(int index) {
		ArrayList a = spreads;
		if (index < spreads.size()) {
			a = spreads;
		} else {
			a = localSpreads;
			index -= spreads.size();
		}
		return (SpreadTemplate)a.get(index);
	}


	/**
	 * Inverse of getSpreadAt, giving -1 when the spread is in neither list.
	 */
	int indexOfSpread(SpreadTemplate spr) {
		int index = spreads.indexOf(spr);
		if (index != -1) return index;
		index = localSpreads.indexOf(spr);
		if (index != -1) return spreads.size() + index;
		return -1;
	}


	int getLocalSpreadCount() {
		return localSpreads.size();
	}


	/**
	 * With frontLoad true, the list is cleared and spreads.xml is parsed into new templates. With
	 * false, spreads-<lang>.xml, used only for a language other than en and only when the resource
	 * exists, overwrites title, note and marker texts of spreads already loaded. Geometry
	 * attributes are read only in the front load.
	 */
	private void parseSpreadXml(boolean frontLoad) throws Exception {
		String fileName;
		InputStream stream;
		if (frontLoad) {
			spreads.clear();
		}
		String lang = UApp.instance.getLanguage2();
		String localizedFileName = "spreads-"+lang+".xml";
		if (!frontLoad && !lang.equals("en") && UApp.resourceExists(localizedFileName)) {
			fileName = localizedFileName;
			stream = UApp.openStream(localizedFileName);
		} else if (frontLoad) {
			fileName = "spreads.xml";
			stream = UApp.openStream(fileName);
		} else {
			return;
		}
		AppLog.log("load: "+fileName);

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setValidating(false);
		XmlPullParser p = factory.newPullParser();
		p.setInput(stream, null);

		int eventType = p.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT ) {
			if (eventType == XmlPullParser.START_TAG && p.getName().equals("spread")) {
				SpreadTemplate spr = new SpreadTemplate();
				for (int i=0; i<p.getAttributeCount(); ++i) {
					String name = p.getAttributeName(i);
					String value = p.getAttributeValue(i);
					if (name.equals("id")) {
						spr.id = Integer.parseInt(value);
						continue;
					}
					if (name.equals("name")) {
						spr.title = value;
						continue;
					}
					if (name.equals("desc")) {
						spr.note = value;
						// A literal backslash followed by n in the attribute becomes a real line
						// break.
						spr.note = spr.note.replace("\\n", "\n");
						continue;
					}
					if (name.equals("type")) {
						// Type values other than these two are ignored.
						if (value.equals("new_user")) {
							spr.userComposed = true;
							continue;
						}
						if (value.equals("card_of_day")) {
							spr.cardOfDay = true;
							continue;
						}
						continue;
					}
					if (name.equals("sign_x")) {
						if (spr.origin == null) {
							spr.ensureOrigin();
						}
						spr.origin.x = Float.parseFloat(value);
						continue;
					}
					if (name.equals("sign_y")) {
						if (spr.origin == null) {
							spr.ensureOrigin();
						}
						spr.origin.y = Float.parseFloat(value);
						continue;
					}
				} //attribute loop
				// A spread whose id stays 0 is rejected in both passes.
				if (spr.id == 0) {
					throw new Exception("invalid spread id: "+spr.title);
				}
				//process existing
				SpreadTemplate exists = findSpreadById(spr.id);
				// The front load rejects a repeated id; the overlay must match an existing id and
				// then edits that object, so spr is rebound to it.
				if (frontLoad) {
					if (exists != null) {
						throw new Exception("none unique spread id: "+spr.title);
					}
				} else {
					if (exists != null) {
						exists.title = spr.title;
						exists.note = spr.note;
						spr = exists;
					} else {
						throw new Exception("unknown local spread: "+spr.title);						
					}
				}
				//process markers
				eventType = p.next();
				int pointNo = 0;
				while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
					if (eventType == XmlPullParser.START_TAG && p.getName().equals("card")) { 
						SpreadTemplate.Marker point;
						// The overlay matches cards by order, so the localized file must list them
						// in the same order as spreads.xml.
						if (frontLoad) point = spr.addPoint();else point = spr.getPoint(pointNo++);
						for (int i=0; i<p.getAttributeCount(); ++i) {
							String name = p.getAttributeName(i);
							String value = p.getAttributeValue(i);
							if (name.equals("title")) {
								point.label = value;
								continue;
							}
							if (name.equals("desc")) {
								point.comment = value;
								continue;
							}
							if (frontLoad) {
								if (name.equals("x")) {
									point.x = Float.parseFloat(value);
									continue;
								}
								if (name.equals("y")) {
									point.y = Float.parseFloat(value);
									continue;
								}
								if (name.equals("reversable")) {
									// Only the value "false" locks the marker; any other value
									// leaves it unlocked.
									point.locked = value.equals("false");
									continue;
								}
								if (name.equals("a")) {
									point.rotation = Float.parseFloat(value);
									continue;
								}
								if (name.equals("nx")) {
									point.numberOffsetX = Float.parseFloat(value);
									continue;
								}
								if (name.equals("ny")) {
									point.numberOffsetY = Float.parseFloat(value);
									continue;
								}
							}
						} //card markup parse
						// A card element must be empty, with its end tag next.
						if (p.next() != XmlPullParser.END_TAG) {
							throw new Exception("card end tag expected");
						}
					}
					eventType = p.next();
				}
				// Bounds are computed once all markers are read, and only front-loaded spreads are
				// added to the list.
				if (frontLoad) {
					if (spr.getPointCount() == 0) {
						throw new Exception("empty spread: "+spr.title);
					}
					spr.computeBounds();
					spreads.add(spr);
				}
			} else //tag parse
				eventType = p.next();
		} //document parse
		stream.close();
		AppLog.log("spreads: "+spreads.size());
	}



	/**
	 * The order matters: the base file, then the localized overlay, then the tree's unchanged
	 * entries rebound to the fresh built-in objects.
	 */
	void loadSpreads() throws Exception {
		AppLog.log("parse spreads");
		parseSpreadXml(true);
		parseSpreadXml(false);
		root.fixReferences();
	}


	void loadFolders() {
		root.clear();
		// Starts with every spread; readFolder removes each one it places, so what remains
		// afterwards was absent from the file.
		ArrayList usedSpreads = new ArrayList();
		usedSpreads.addAll(spreads);
		usedSpreads.addAll(localSpreads);
		FileInputStream f = null;
		try {
			File folder = UApp.instance.getMigratedDir();
			if (folder == null) throw new FileNotFoundException("no folder");
			File workPath = new File(folder, "spr_folders.dat");
			f = new FileInputStream(workPath);
			DataInputStream s = new DataInputStream(f); 
			// Header values are read only to advance the stream; saveFolders writes both as 0.
			int version = s.readInt();
			int spreadCount = s.readInt();
			root.readFolder(s, true, usedSpreads);
			s.close();
			Iterator it = usedSpreads.iterator();
			while (it.hasNext()) {
				SpreadTemplate spr = (SpreadTemplate)it.next();
				root.spreads.add(spr);
			}
		} catch (Throwable e) {
			root.clear();
			root.spreads.addAll(spreads);
			root.spreads.addAll(localSpreads);
		} finally {
			try { if (f != null) f.close(); } catch (IOException e) {}
		}
	}


	/**
	 * Files ending in .stempl are loaded in sorted name order; ones SpreadTemplate.load returns
	 * null for are skipped, and no directory leaves the list empty.
	 */
	void loadLocalSpreads() {
		localSpreads.clear();
		ArrayList names = new ArrayList();
		File folder = UApp.instance.getMigratedDir();
		if (folder == null) return;
		File list[] = folder.listFiles();
		if (list != null) {
			for (int i=0; i<list.length; ++i) {
				File f = list[i];
				String name = f.getName();
				if (name.endsWith(".stempl")) {
					names.add(name);
				}
			}
		}
		Collections.sort(names);
		Iterator it = names.iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			SpreadTemplate spr = SpreadTemplate.load(name);
			if (spr != null) localSpreads.add(spr);
		}
	}


	/**
	 * Only user-composed spreads with a nonzero timestamp are stored. The timestamp is the key. An
	 * existing entry is replaced in place in both the list and the folder tree, otherwise the copy
	 * is appended to both.
	 */
	void replaceLocalSpread(SpreadTemplate src) {
		if (src.userComposed && src.timestamp != 0) {
			SpreadTemplate spr = src.copy(true);
			// Marking the copy changed makes writeFolder store it by timestamp, which is how
			// readFolder finds local spreads.
			spr.changed = true;
			for (int i=0; i<localSpreads.size(); ++i) {
				SpreadTemplate existing = (SpreadTemplate)localSpreads.get(i);
				if (existing.timestamp == spr.timestamp) {
					root.replaceSpread(existing, spr);
					localSpreads.set(i, spr);
					return;
				}
			}
			localSpreads.add(spr);
			root.spreads.add(spr);
		}
	}


	/**
	 * Failures are printed, not thrown, and a missing directory skips the save silently.
	 */
	void saveFolders() {
		FileOutputStream f = null;
		try {
			File folder = UApp.instance.getMigratedDir();
			if (folder == null) return;
			File workPath = new File(folder, "spr_folders.dat");
			f = new FileOutputStream(workPath);
			DataOutputStream s = new DataOutputStream(f);
			s.writeInt(0);
			s.writeInt(0);
			root.writeFolder(s, true);
			// Trailing value that loadFolders never reads.
			s.writeInt(0);
			s.flush();
			s.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (f != null) f.close(); } catch (IOException e) {}
		}
	}


	/**
	 * Size of the combined index range used by getSpreadAt.
	 */
	int getSpreadCount() {
		return spreads.size() + localSpreads.size();
	}

}
