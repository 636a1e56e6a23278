<%@ taglib prefix="s" uri="/struts-tags" %>
<s:set var="init" value="moduleDesigner.development.function.init"/>
<s:fielderror/>
<form method="post" action="development.function.init.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Name <s:textfield name="moduleDesigner.development.function.init.name"/></p>
  <p>Description <s:textarea name="moduleDesigner.development.function.init.description"/></p>
  <p><s:checkbox name="moduleDesigner.development.function.init.public" submitUnchecked="true"/> public</p>
  <s:iterator value="{'inputVars', 'outputVars'}" var="kind">
  <h3><s:property value="#kind"/></h3>
  <s:iterator value="#init[#kind]" status="v">
    <s:set var="field" value="'moduleDesigner.development.function.init.' + #kind + '[' + #v.index + ']'"/>
    <p>Name <input name="<s:property value='#field'/>.name" value="<s:property value='name'/>">
      type <s:select name="%{#field}.type" list="#init.variableTypes" listKey="name" listValue="name" value="type"/>
      description <input name="<s:property value='#field'/>.description" value="<s:property value='descriptionRaw'/>">
      <button formaction="development.function.init.control!<s:if test="#kind == 'inputVars'">removeInputVar</s:if><s:else>removeOutputVar</s:else>.action?varIndex=<s:property value='#v.index'/>">remove</button></p>
  </s:iterator>
  </s:iterator>
  <button formaction="development.function.init.control!addInputVar.action">Add an input variable</button>
  <button formaction="development.function.init.control!addOutputVar.action">Add an output variable</button>
  <button>Apply</button>
</form>
<s:if test="#init.singleTargetAllowed">
  <p>Default target of the module: <s:property value="#init.defaultTargetFunctionName"/>
  <s:if test="!#init.defaultTargetFunction"><a href="development.function.init.control!setThisFunctionDefaultTarget.action?conversationId=${cid}">make this function the default target</a></s:if></p>
</s:if>
