<%@ taglib prefix="s" uri="/struts-tags" %>
<p>Phone numbers of the service</p>
<s:iterator value="serviceNumbers" status="number">
  <p><s:property value="phoneNumberWithNationalPrefix"/>
    <button formaction="instanceConfig.control!removePhoneNumber.action?numberIndex=<s:property value='#number.index'/>">remove</button></p>
</s:iterator>
<p>Available: <s:iterator value="inNumbers"><s:property value="id"/>: <s:property value="phoneNumber"/>; </s:iterator>
  <s:iterator value="exNumbers"><s:property value="id"/>: <s:property value="phoneNumberWithNationalPrefix"/>; </s:iterator></p>
<p>Add the numbers with the ids <input name="numbers"> <button formaction="instanceConfig.control!addPhoneNumber.action">add</button></p>
