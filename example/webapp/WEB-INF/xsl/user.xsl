<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <!-- Resolved by TransformFilter in the web application. -->
  <xsl:import href="/WEB-INF/xsl/common.xsl"/>
  <xsl:output method="html"/>
  <xsl:template match="/user">
    <html><body><xsl:call-template name="heading"/><p>User <xsl:value-of select="@name"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
