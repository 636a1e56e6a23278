<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.gui.tab.edit.componentEditor.componentConfig.numberListComponent.jsp"/>
