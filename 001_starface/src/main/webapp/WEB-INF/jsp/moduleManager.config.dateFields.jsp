<%@ taglib prefix="s" uri="/struts-tags" %>
day <input name="<s:property value='beanName'/>.bean.day" value="<s:property value='bean.day'/>" size="2">
month (0-11) <input name="<s:property value='beanName'/>.bean.month" value="<s:property value='bean.month'/>" size="2">
year <input name="<s:property value='beanName'/>.bean.year" value="<s:property value='bean.year'/>" size="4">
hour <input name="<s:property value='beanName'/>.bean.hour" value="<s:property value='bean.hour'/>" size="2">
minute <input name="<s:property value='beanName'/>.bean.minute" value="<s:property value='bean.minute'/>" size="2">
