/*
 * Request action for the preview tab. It receives the conversation-scoped `PreviewForm` through a
 * final `@In` setter, and on `execute` rebuilds it from the tab and module it already holds.
 */
package de.galvimex.starface.module.designer.gui.tab.preview;

import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

public class Control extends ModuleDesignerBijectionBase {
	private static final long serialVersionUID = 1L;

	//bind by data flow context
    private PreviewForm previewForm;

    public String execute() {
        // A missing form is skipped silently, and the action still returns `success`.
        if (previewForm != null) {
            previewForm.init();
        }
        return "success";
    }

    @In(scope = ScopeType.CONVERSATION, name = "moduleDesigner.gui.tab.preview", nested = true)
    public final void setPreviewForm(PreviewForm previewForm) {
        this.previewForm = previewForm;
    }
}
