package de.galvimex.starface.gui.component;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import lombok.Setter;

/**
 * One entry of a designer list (a tab, a resource, a timer, a library component or a statement),
 * rendered as an HTML snippet that the designer's JSON replies carry. The snippet is complete in
 * itself, so a request need not be set.
 */
@Setter
public class ModuleComponent
{
	/** The request the snippet is rendered for. */
	private HttpServletRequest request;
	private String id;
	private String type;
	private String caption;
	/** "true" for the selected entry. */
	private String selected;
	private boolean disabled;
	/** The tooltip. */
	private String alt;
	/** The package (or list) the entry belongs to. */
	private String domain;

	/**
	 * @return e.g. {@code <div class="component timer selected" id="..." data-type="timer">Name</div>}
	 */
	public String getHTML()
	{
		StringBuilder html = new StringBuilder("<div class=\"component");
		if (StringUtils.isNotEmpty(type))
		{
			html.append(' ').append(escape(type));
		}
		if (Boolean.parseBoolean(selected))
		{
			html.append(" selected");
		}
		if (disabled)
		{
			html.append(" disabled");
		}
		html.append("\" id=\"").append(escape(id)).append("\" data-type=\"").append(escape(type)).append('"');
		if (domain != null)
		{
			html.append(" data-domain=\"").append(escape(domain)).append('"');
		}
		if (alt != null)
		{
			html.append(" title=\"").append(escape(alt)).append('"');
		}
		return html.append('>').append(escape(caption)).append("</div>").toString();
	}

	static String escape(String text)
	{
		return StringEscapeUtils.escapeHtml4(StringUtils.defaultString(text));
	}
}
