import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tags of the tiles, kept in a text file with one line per tile: its file name, then its tags,
 * separated by spaces. Entries are keyed by the lower-case file name.
 */
public class TagDb {
	private String fileName;
	private LinkedHashMap<String, List<String>> entries = new LinkedHashMap<String, List<String>>();

	/**
	 * A missing file is an empty set of tags.
	 */
	public TagDb(String fileName) {
		this.fileName = fileName;
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				List<String> words = new ArrayList<String>(Arrays.asList(line.trim().split(" +")));
				// A blank line splits to one empty word and adds no entry. A repeated file name
				// keeps its first place but takes the later line's tags.
				if (!words.get(0).equals(""))
					entries.put(words.remove(0).toLowerCase(), words);
			}
		} catch (IOException e) {
		}
	}
	/**
	 * True when the file carries every tag in the list, so an empty list passes every file.
	 */
	public boolean testTag(String fileName, List<String> tags) {
		// Only this lookup lower-cases the name. The other methods use the key as given.
		return entries.getOrDefault(fileName.toLowerCase(), Collections.<String>emptyList()).containsAll(tags);
	}
	public List<String> getTagsForEntry(String entry) {
		if (!entries.containsKey(entry))
			return new ArrayList<String>();
		// Returns a copy, so changes the caller makes do not reach the stored tags.
		return new ArrayList<String>(entries.get(entry));
	}
	public List<String> getEntriesWithTag(String tag) {
		List<String> ret = new ArrayList<String>();
		for (String entry : entries.keySet())
			if (entries.get(entry).contains(tag))
				ret.add(entry);
		return ret;
	}
	/**
	 * Stores the tags and writes the whole file at once.
	 */
	public void setTagsForEntry(String entry, List<String> tags) {
		entries.put(entry, new ArrayList<String>(tags));
		try {
			// PrintWriter empties the file first, then every entry is written again in insertion
			// order.
			PrintWriter w = new PrintWriter(fileName);
			for (String e : entries.keySet())
				w.println((e + " " + String.join(" ", entries.get(e))).trim());
			w.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
