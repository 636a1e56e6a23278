/*
 * Renders one package of the component library as an HTML div: the escaped caption, then, only
 * while displayExtended is set, one ModuleComponent snippet per child.
 */
package de.galvimex.starface.gui.component;

import de.galvimex.starface.module.core.model.ExecutableObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.Setter;

/**
 * A package of the component library, rendered as an HTML snippet: its caption and, while it is
 * extended, its components.
 */
@Setter
public class PackageComponent
{
	private HttpServletRequest request;
	private String id;
	private String caption;
	private boolean displayExtended;
	private List<ExecutableObject> children;

	public String getHTML()
	{
		// A null id or caption renders as empty text, since escape turns null into an empty
		// string.
		StringBuilder html = new StringBuilder("<div class=\"package").append(displayExtended ? " extended" : "")
				.append("\" id=\"").append(ModuleComponent.escape(id)).append("\"><span class=\"caption\">")
				.append(ModuleComponent.escape(caption)).append("</span>");
		// A collapsed package, or null children, gives the caption alone, closed by the final div.
		if (displayExtended && children != null)
		{
			for (ExecutableObject child : children)
			{
				ModuleComponent component = new ModuleComponent();
				component.setRequest(request);
				component.setId(child.getId());
				component.setType(child.getHintName());
				component.setCaption(child.getName());
				component.setAlt(child.getEscapedDescription());
				// The package id becomes each child's data-domain attribute, which ties the entry
				// to its package.
				component.setDomain(id);
				html.append(component.getHTML());
			}
		}
		return html.append("</div>").toString();
	}
}
