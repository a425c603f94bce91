/*
 * Keeps a directory of entries keyed by id, plus five single actions (prefix1, prefix10, sufix1,
 * sufix10, double) and ten indexed p actions. The XML constructor reads each action from an Action
 * child inside its named element, then reads the entry elements, then calls sortEntries.
 * sortEntries builds two snapshot lists from the id map, one ordered by name and one by order.
 * getEntryAt and getSortedEntry read those snapshots, so after addEntry or removeEntry they stay
 * stale until sortEntries runs again. entryCount, getEntryById, getEntries and toXml read the map
 * directly, and toXml writes the same element names the constructor reads.
 */
package ch.cec.ircontrol.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

public class DeviceDirectory {

	// Attributes
	// ---------------------------------------------------------------
	private Action prefix1Action;
	private Action prefix10Action;
	private Action sufix1Action;
	private Action sufix10Action;
	private Action doubleAction;
	/**
	 * Slot i holds the action read from element "p" + i, for example p3 into index 3. Slots
	 * without an action stay null, and indexes outside 0..9 throw ArrayIndexOutOfBoundsException
	 * in setActionAt and getAction.
	 */
	private Action pActions[] = new Action[10];
	/**
	 * The map is the master store of entries, and an entry with an id already present replaces the
	 * earlier one.
	 */
	private HashMap<Integer, DirectoryEntry>  entriesById;
	/**
	 * Snapshot sorted by name; only sortEntries rebuilds it, and getEntryAt reads it.
	 */
	private ArrayList<DirectoryEntry>  entriesByName;
	/**
	 * Snapshot sorted by getOrder; only sortEntries rebuilds it, and getSortedEntry reads it.
	 */
	private ArrayList<DirectoryEntry>  entriesByOrder;
	
	
	// Constructor
	// ---------------------------------------------------------------
	public DeviceDirectory() {
		// Only the map is created here, so the sorted lists stay unset until sortEntries is
		// called.
		entriesById = new HashMap<Integer, DirectoryEntry>();
	}
	
	public DeviceDirectory(Node xml) {
		entriesById = new HashMap<Integer, DirectoryEntry>();
		
		// Any exception ends loading at that point and is only logged. Actions and entries read
		// before it are kept, and sortEntries is skipped.
		try {
			// Prefix 1
			Node directoyNode = XmlUtils.getChild(xml, "prefix1");
			if(directoyNode != null) {
				// A prefix1 element without an Action child leaves the field null, which toXml
				// later writes as an empty element.
				directoyNode = XmlUtils.getChild(directoyNode, "Action");
				if(directoyNode != null) {
					prefix1Action= PageController.createAction(directoyNode);					
				}
			}

			// Prefix 10
			directoyNode = XmlUtils.getChild(xml, "prefix10");
			if(directoyNode != null) {
				directoyNode = XmlUtils.getChild(directoyNode, "Action");
				if(directoyNode != null) {
					prefix10Action= PageController.createAction(directoyNode);					
				}
			}			

			// Sufix 1
			directoyNode = XmlUtils.getChild(xml, "sufix1");
			if(directoyNode != null) {
				directoyNode = XmlUtils.getChild(directoyNode, "Action");
				if(directoyNode != null) {
					sufix1Action= PageController.createAction(directoyNode);					
				}
			}			
			
			// Sufix 10
			directoyNode = XmlUtils.getChild(xml, "sufix10");
			if(directoyNode != null) {
				directoyNode = XmlUtils.getChild(directoyNode, "Action");
				if(directoyNode != null) {
					sufix10Action= PageController.createAction(directoyNode);					
				}
			}
			
			// double action
			directoyNode = XmlUtils.getChild(xml, "double");
			if(directoyNode != null) {
				directoyNode = XmlUtils.getChild(directoyNode, "Action");
				if(directoyNode != null) {
					doubleAction= PageController.createAction(directoyNode);					
				}
			}			

			// Load the p actions
			Node child = null;
			for (int i=0; i<10; i++) {
				directoyNode = XmlUtils.getChild(xml, "p" + i);
				if(directoyNode != null) {
					child = XmlUtils.getChild(directoyNode, "Action");
					if(child != null) {
						pActions[i]= PageController.createAction(child);					
					}
				}				
			}
			
			// Entries
			Node[] nodes = XmlUtils.getChildren(xml, "entry");
			for (Node node : nodes) {
				if(node != null) {				
					DirectoryEntry entry = new DirectoryEntry(node);
					// With duplicate ids in the XML, the later entry wins.
					entriesById.put(entry.getId(), entry);					
				}
			}

			// Sort entries
			sortEntries();
			
		} catch (Exception e) {
			Log.logError("Error while build Device Directory " + e.toString(), LogCategory.CORE);
			e.printStackTrace();
		}
	}

	public void sortEntries() {
		// Both lists are filled from these map values; the map itself is not changed.
		Collection<DirectoryEntry> directoryEntries = entriesById.values();
		
		// By name
		ArrayList<DirectoryEntry> sortedByName = new ArrayList<>();
		sortedByName.addAll(directoryEntries);
		
		
		// The sort uses String.compareTo, so it is case-sensitive: "TV" sorts before "radio".
		// Every entry needs a non-null name here.
		Collections.sort(sortedByName, new Comparator() {
		
			public int compareByName(DirectoryEntry entry1, DirectoryEntry entry2) {
				return entry1.getName().compareTo(entry2.getName());
			}
	
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareByName((DirectoryEntry)lhs, (DirectoryEntry)rhs);
			}
		});
		
		entriesByName = sortedByName;
		
		
		// By order
		ArrayList<DirectoryEntry> sortedByOrder = new ArrayList<>();
		sortedByOrder.addAll(directoryEntries);
		
		
		// getOrder falls back to the id, so orders 5 and 12 sort numerically as 5 then 12.
		// Collections.sort is stable, so equal orders keep the HashMap iteration order.
		Collections.sort(sortedByOrder, new Comparator() {
		
			public int compareByOrder(DirectoryEntry entry1, DirectoryEntry entry2) {
				return entry1.getOrder().compareTo(entry2.getOrder());
			}
	
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareByOrder((DirectoryEntry)lhs, (DirectoryEntry)rhs);
			}
		});
		
		entriesByOrder = sortedByOrder;		
	}
	
	// Methods
	// ---------------------------------------------------------------
	public static DirectoryEntry createEntry(String name, String bitmap) {
		// The new entry has no id and no order until they are set.
		return new DirectoryEntry(name, bitmap);
	}

	public int entryCount() {
		// Counts the map, which can differ from the sorted lists if entries changed since the last
		// sortEntries.
		return entriesById.size();
	}
	
	public DirectoryEntry getEntryAt(int position) {
		// A position outside the list returns null instead of throwing.
		if(position < entriesByName.size() && position >= 0) {
			return entriesByName.get(position);
		}
		
		return null;
	}
	
	public DirectoryEntry getEntryById(Integer id) {
		return entriesById.get(id);
	}
	
	public String toXml(String offset) {
		String xml = "";
		
		// Each of the five single actions is always written, as an empty element when null. The
		// action XML gets an empty offset, so it sits on the same line as its tags.
		if(prefix1Action == null)
			xml = xml + offset + "<prefix1></prefix1>" + "\n\r";
		else {
			xml = xml + offset + "<prefix1>";
			xml = xml + prefix1Action.toXml("");
			xml = xml + "</prefix1>" + "\n\r";
		}
		if(prefix10Action == null)
			xml = xml + offset + "<prefix10></prefix10>" + "\n\r";
		else {
			xml = xml + offset + "<prefix10>";
			xml = xml + prefix10Action.toXml("");
			xml = xml + "</prefix10>" + "\n\r";
		}
		if(sufix1Action == null)
			xml = xml + offset + "<sufix1></sufix1>" + "\n\r";
		else {
			xml = xml + offset + "<sufix1>";
			xml = xml + sufix1Action.toXml("");
			xml = xml + "</sufix1>" + "\n\r";
		}
		if(sufix10Action == null)
			xml = xml + offset + "<sufix10></sufix10>" + "\n\r";
		else {
			xml = xml + offset + "<sufix10>";
			xml = xml + sufix10Action.toXml("");
			xml = xml + "</sufix10>" + "\n\r";
		}

		if(doubleAction == null)
			xml = xml + offset + "<double></double>" + "\n\r";
		else {
			xml = xml + offset + "<double>";
			xml = xml + doubleAction.toXml("");
			xml = xml + "</double>" + "\n\r";
		}
		
		
		String pName;
		for (int i=0; i<10; i++) {
			pName = "p" + i;
			// Unlike the single actions, an unset p slot writes no element at all.
			if(pActions[i] != null) {
				xml = xml + offset + "<" + pName + ">";
				xml = xml + pActions[i].toXml("");
				xml = xml + "</" + pName + ">" + "\n\r";
			}			
		}		
		
		
		// Entries come out in HashMap iteration order, not in name or order sequence.
		for (DirectoryEntry entry : entriesById.values()) {
			xml = xml + entry.toXml(offset);
			xml = xml + "\n\r";
		}
		
		return xml;
	}

	public void setActionAt(int position, Action action) {
		pActions[position] = action;
	}

	public void setPrefix1Action(Action prefix1Action) {
		this.prefix1Action = prefix1Action;
	}

	public void addEntry(DirectoryEntry entry) {
		// An entry with the same id replaces the stored one, and the sorted lists are not updated.
		entriesById.put(entry.getId(), entry);
	}

	/**
	 * Removes the entry only while it is the one stored under its id.
	 */
	public void removeEntry(DirectoryEntry entry) {
		// The check uses ==, so a different object carrying the same id is left in place. The
		// sorted lists are not updated here.
		if(entriesById.get(entry.getId()) == entry) {
			entriesById.remove(entry.getId());
		}
	}

	public DirectoryEntry getSortedEntry(int position) {
		// Positions follow order values, not names. Out of range returns null.
		if(position < entriesByOrder.size() && position >= 0) {
			return entriesByOrder.get(position);
		}
		
		return null;
	}
	
	public void setPrefix10Action(Action prefix10Action) {
		this.prefix10Action = prefix10Action;
	}

	public DirectoryEntry[] getEntries() {
		// The array is sized to the map, so toArray fills it in place, in HashMap iteration order.
		DirectoryEntry[] entries = new DirectoryEntry[entriesById.size()];
		entries = entriesById.values().toArray(entries);  
		return entries;
	}

	public Action getPrefix1Action() {
		return prefix1Action;
	}

	public Action getAction(int position) {
		return pActions[position];
	}

	public void setSufix1Action(Action sufix1Action) {
		this.sufix1Action = sufix1Action;
	}

	public Action getPrefix10Action() {
		return prefix10Action;
	}

	public void setSufix10Action(Action sufix10Action) {
		this.sufix10Action = sufix10Action;
	}

	public Action getSufix1Action() {
		return sufix1Action;
	}

	public void setDoubleAction(Action doubleAction) {
		this.doubleAction = doubleAction;
	}

	public Action getSufix10Action() {
		return sufix10Action;
	}

	public Action getDoubleAction() {
		return doubleAction;
	
	
	}

	// DirectoryEntry
	// ---------------------------------------------------------------
	public static class DirectoryEntry {
		
		// Attributes
		// ---------------------------------------------------------------
		private Integer id;
		private Integer order;
		private String bitmap;
		private String name;
		
		
		// Constructor
		// ---------------------------------------------------------------
		public DirectoryEntry(String name, String bitmap) {
			this.name = name;
			this.bitmap = bitmap;
		}
		
		public DirectoryEntry(Node xml) {
			id = XmlUtils.getInteger(xml, "id");
			// When hasValueOf reports no Integer under "order", the id is used, so an entry with
			// id 7 and no order sorts as 7.
			order = XmlUtils.hasValueOf(xml, "order", Integer.class) ? XmlUtils.getInteger(xml, "order") : id;
			bitmap = XmlUtils.getString(xml, "bitmap");
			name = XmlUtils.getString(xml, "name");
		}
		
		
		// Getter and setters
		// ---------------------------------------------------------------
		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public void setBitmap(String bitmap) {
			this.bitmap = bitmap;
		}

		public Integer getOrder() {
			// Entries built from name and bitmap have a null order, so they sort by id.
			if(order != null)
				return order;
			else
				return id;
		}

		public void setOrder(Integer order) {
			this.order = order;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getBitmap() {
			return bitmap;
		}

		public String getName() {
			return name;
		}

		// XML Handling
		// ---------------------------------------------------------------
		public String toXml(String offset) {
			String xml = "";
			
			xml = xml + offset + "<entry>";
			xml = xml + "<id>" + id + "</id>";
			xml = xml + "<order>" + order + "</order>";
			// Bitmap and name pass through StringUtils.escape, while id and order are written as
			// their plain value text.
			xml = xml + "<bitmap>" + StringUtils.escape(bitmap) + "</bitmap>";
			xml = xml + "<name>" + StringUtils.escape(name) + "</name>";
			xml = xml + "</entry>";
			
			
			return xml;
		}
	}
	
	

}
