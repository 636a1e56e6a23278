/*
 * Downloads a feed through HttpGet, parses it with ROME using the chosen character encoding,
 * optionally sorts the entries, and copies titles, URIs and descriptions into three parallel
 * output lists. Exceptions from HttpGet are swallowed, and only a null response stream counts as
 * failure; in that case success stays false and the lists stay empty. success is set only after
 * parsing and copying finish. Once parsing starts, the response stream is closed in every case.
 */
package de.galvimex.starface.module.core.runtime.functions.net;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

@Function(description = "Fetches an RSS-feed from a specified URL and provides access to its title and description. "
		+ "Furthermore, this function provides a list of titles of the feed entries as well as a list of URLs to these entries. "
		+ "These lists can be sorted by \"Date\" (the items' publishing date, starting with the newest item), "
		+ "\"Title\" (the items' titles alphabetically) and \"None\" (to keep the order provided by the feed).")
public class FetchFeed2 implements IBaseExecutable {

	public enum SortCriteria {None, Date, Title}
	
	/**
	 * Compares entries by the selected criterion; None treats all entries as equal, which keeps
	 * feed order because Collections.sort is stable.
	 */
	protected class SyndComparator implements Comparator<SyndEntry>
	{
		private SortCriteria sort = SortCriteria.None;
		
		public SyndComparator(SortCriteria sort) { super(); this.sort = sort; }
	
		@Override
		public int compare(SyndEntry o1, SyndEntry o2) {
			switch(sort) {
			// Worked through: if o1 has a date and o2 has none, the result is 0 - 1 = -1, so o1
			// sorts first; if both have no date, the result is 0 and their order is kept.
			case Date:
				// Negated so that the newest entry comes first.
				// Entries without a published date are placed last.
				if (o1.getPublishedDate() == null || o2.getPublishedDate() == null)
					return (o1.getPublishedDate() == null ? 1 : 0) - (o2.getPublishedDate() == null ? 1 : 0);
				return -(o1.getPublishedDate().compareTo(o2.getPublishedDate()));
			case Title:
				// Plain String order by character code, so titles starting with uppercase letters
				// come before lowercase ones.
				return o1.getTitle().compareTo(o2.getTitle());
			case None:
			default:
				return 0;
			}
		}
	}
	
	@InputVar(label = "Feed URL", description = "URL to query for the feed. Example: http://support.vendor.example/forum/external.php?type=RSS2")
	public String url;
	
	@InputVar(label = "Sort Order", description = "Determines the order of items in the feed. See above for details.")
	public SortCriteria feedOrder = SortCriteria.Date;
	
	@InputVar(label = "User name", description = "User name if HTTP authentication is required.")
	public String userName;
	
	@InputVar(label = "Password", description = "Password if HTTP authentication is required.")
	public String password;
	
	@InputVar(label = "Encoding", possibleValues = { "UTF-8", "ISO-8859-1", "US-ASCII", "UTF-16" })
	public String encoding = "UTF-8";

	@OutputVar(label = "Feed title", description = "The title of the requested feed.")
	public String feedTitle;
	
	@OutputVar(label = "Feed description", description = "The description of the requested feed.")
	public String feedDescription;

	@OutputVar(label = "Feed size", description = "Number of entries found in the requested feed.")
	public Integer feedSize = 0;

	@OutputVar(label = "Item titles", description = "List of item titles in the requested feed. Each item has at least one of title or description.")
	public List<Object> feedTitles = new ArrayList<>();
	
	@OutputVar(label = "Item descriptions", description = "List of item descriptions in the requested feed. Each item has at least one of title or description.")
	public List<Object> feedDescriptions = new ArrayList<>();
	
	@OutputVar(label = "Feed URIs", description = "List of URLs of the feed items.")
	public List<Object> feedUris = new ArrayList<>();
	
	@OutputVar(label = "Success", description = "Indicator whether the feed was successfully fetched.")
	public Boolean success = false;
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		
		HttpGet getter = new HttpGet();
		getter.url = url;
		getter.userName = userName;
		getter.password = password;
		try {
			// Any exception is ignored here; a missing responseStream is the only signal used to
			// detect failure.
			getter.execute(context);
		}
		catch (Exception e) {}
		
		if (getter.responseStream == null) {
			context.getLog().warn("Fetching Rss-Feed failed. See previous warning.");
			return;
		}
		
		try {
			
			SyndFeedInput input = new SyndFeedInput();
			// The bytes are decoded with the chosen encoding before ROME parses the characters.
			SyndFeed feed = input.build(new InputStreamReader(getter.responseStream, encoding));
			feedTitle = feed.getTitle();
			feedDescription = feed.getDescription();
			List<SyndEntry> entries = feed.getEntries();
			
			// Sorts the entry list returned by the feed in place.
			if(feedOrder != SortCriteria.None) {
				Collections.sort(entries, new SyndComparator(feedOrder));
			}
			
			for (SyndEntry entry : entries) {
				feedTitles.add(entry.getTitle());
				feedUris.add(entry.getUri());
				// A missing description becomes an empty string, so the three lists keep the same
				// length and each index refers to one entry in all of them.
				if (entry.getDescription() != null && entry.getDescription().getValue() != null)
					feedDescriptions.add(entry.getDescription().getValue());
				else
					feedDescriptions.add("");
			}
			
			// feedSize equals the length of each of the three lists.
			feedSize = feedTitles.size();
			success = true;
			
		}
		finally {
			IOUtils.closeQuietly(getter.responseStream);
		}
	}
}
