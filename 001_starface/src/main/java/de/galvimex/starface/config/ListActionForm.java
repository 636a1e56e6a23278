package de.galvimex.starface.config;

import de.galvimex.starface.viewhelpers.tabs.Tab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Session form of a list view: the rows, paged, with the search term, the sort order, the tabs
 * and the ids that a request selects ({@code requestValues}).
 */
@Getter
@Setter
public class ListActionForm<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The column and direction the rows are sorted by.
	 */
	@Getter
	@Setter
	public static class TableOrder implements Serializable {
		private static final long serialVersionUID = 1L;
		private String column;
		private boolean ascending = true;
	}

	/**
	 * All rows of the list and the page of them that is shown; pages count from 1.
	 */
	@Getter
	public static class PagedList<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<T> rows = new ArrayList<>();
		@Setter
		private int page = 1;
		@Setter
		private int pageSize = 20;

		public void useAllRows(List<T> rows) {
			this.rows = rows;
			page = Math.max(1, Math.min(page, getPageCount()));
		}

		public List<T> getPageRows() {
			int from = Math.min((page - 1) * pageSize, rows.size());
			return rows.subList(from, Math.min(from + pageSize, rows.size()));
		}

		public int getPageCount() {
			return Math.max(1, (rows.size() + pageSize - 1) / pageSize);
		}
	}

	private final TableOrder tableOrder = new TableOrder();
	private final PagedList<T> pagedList = new PagedList<>();
	private final List<Tab> tabList = new ArrayList<>();
	private int activeTabId;
	private String searchTerm = "";
	private List<String> requestValues = new ArrayList<>();

	/**
	 * @return the first row the filter accepts, or null
	 */
	public T getEntry(IPropertyFilter<T> filter) {
		return pagedList.getRows().stream().filter(filter::access).findFirst().orElse(null);
	}

	/**
	 * @return the first row whose {@link #getAccessEntryProperty()} equals the id, or null
	 */
	public T getEntry(String id) {
		return getEntry(entry -> {
			try {
				return Objects.equals(String.valueOf(PropertyUtils.getProperty(entry, getAccessEntryProperty())), id);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * @return the property that identifies a row for {@link #getEntry(String)}
	 */
	public String getAccessEntryProperty() {
		return "id";
	}

	/**
	 * @return the state of the list (page, page count, rows, search term, sort order) with the
	 *         values under the key
	 */
	public JSONObject toJSONObject(String key, JSONArray values) {
		JSONObject json = new JSONObject();
		json.put("page", pagedList.getPage());
		json.put("pageCount", pagedList.getPageCount());
		json.put("rowCount", pagedList.getRows().size());
		json.put("searchTerm", searchTerm);
		json.put("column", tableOrder.getColumn());
		json.put("ascending", tableOrder.isAscending());
		json.put(key, values);
		return json;
	}
}
