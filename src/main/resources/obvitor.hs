<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE helpset PUBLIC "-//Sun Microsystems Inc.//DTD JavaHelp HelpSet Version 2.0//EN" "http://java.sun.com/products/javahelp/helpset_2_0.dtd">
<helpset version="2.0">
  <title>obviTor Hilfe</title>
  <maps><homeID>Signaturerstellung</homeID><mapref location="help/map.jhm"/></maps>
  <view><name>TOC</name><label>Inhalt</label><type>javax.help.TOCView</type><data>help/toc.xml</data></view>
  <presentation default="true"><name>main</name><size width="700" height="500"/><title>obviTor Hilfe</title></presentation>
  <presentation><name>hot</name><size width="700" height="500"/><title>obviTor Hilfe</title></presentation>
</helpset>
