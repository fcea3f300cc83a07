<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template name="heading"><h1>Transformed</h1></xsl:template>
</xsl:stylesheet>
