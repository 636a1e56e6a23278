<%@ taglib prefix="s" uri="/struts-tags" %>
<s:iterator value="rpcEntryPoints">
  <p><s:property value="name"/>: <s:property value="description" escapeHtml="false"/>
    (in: <s:iterator value="inputVars"><s:property value="name"/> </s:iterator>;
     out: <s:iterator value="outputVars"><s:property value="name"/> </s:iterator>)</p>
</s:iterator>
