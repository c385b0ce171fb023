<?xml version="1.0" encoding="UTF-8"?>
<!--
  Several sessions side by side, as XSL-FO: a table with one column per session in the XML
  written by reports.AnalysisXMLReader, of the key total statistics and standard scores, and a
  line chart of the standard scores. Elements in the chart namespace are turned into SVG by
  xml.Filters on their way to FOP.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:c="http://thetovacompany.com/">

  <xsl:variable name="sessions" select="/sessions/subject/tova"/>
  <!-- the statistics of the total test shown for each session -->
  <xsl:variable name="measures"
      select="'|Response Time|RT Variability|Commission Errors|Omission Errors|D Prime|Anticipatory Responses|Multiple Responses|Post-commission Responses|'"/>

  <xsl:template match="/">
    <fo:root font-family="Helvetica" font-size="9pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="11in" page-width="8.5in"
                               margin="0.5in">
          <fo:region-body margin-top="0.4in" margin-bottom="0.4in"/>
          <fo:region-before extent="0.3in"/>
          <fo:region-after extent="0.3in"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block font-size="8pt" text-align-last="justify" border-top="0.5pt solid gray">
            <xsl:text>Reported </xsl:text><xsl:value-of select="/sessions/@report-date"/>
            <xsl:text> </xsl:text><xsl:value-of select="/sessions/@report-time"/>
            <xsl:text>, version </xsl:text><xsl:value-of select="/sessions/@version"/>
            <fo:leader leader-pattern="space"/>
            <xsl:text>Page </xsl:text><fo:page-number/>
          </fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <fo:block font-size="16pt" font-weight="bold" space-after="8pt">Session comparison</fo:block>
          <xsl:call-template name="table"/>
          <xsl:if test="$sessions and not($sessions[not(group)])">
            <xsl:call-template name="chart"/>
          </xsl:if>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template name="table">
    <fo:table table-layout="fixed" width="100%">
      <fo:table-column column-width="proportional-column-width(3)"/>
      <xsl:for-each select="$sessions">
        <fo:table-column column-width="proportional-column-width(2)"/>
      </xsl:for-each>
      <fo:table-header font-weight="bold">
        <fo:table-row border-bottom="0.5pt solid black">
          <fo:table-cell padding="2pt"><fo:block/></fo:table-cell>
          <xsl:for-each select="$sessions">
            <fo:table-cell padding="2pt" text-align="end">
              <fo:block><xsl:value-of select="concat('#', position())"/></fo:block>
            </fo:table-cell>
          </xsl:for-each>
        </fo:table-row>
      </fo:table-header>
      <fo:table-body>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Name</xsl:with-param>
          <xsl:with-param name="select">name</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Subject ID</xsl:with-param>
          <xsl:with-param name="select">subjectid</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Session</xsl:with-param>
          <xsl:with-param name="select">session</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Test date</xsl:with-param>
          <xsl:with-param name="select">test-date</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Age</xsl:with-param>
          <xsl:with-param name="select">age</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Test</xsl:with-param>
          <xsl:with-param name="select">type</xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="row">
          <xsl:with-param name="label">Medication</xsl:with-param>
          <xsl:with-param name="select">medication</xsl:with-param>
        </xsl:call-template>
        <xsl:for-each select="$sessions[1]/header[@result]">
          <xsl:call-template name="row">
            <xsl:with-param name="label" select="."/>
            <xsl:with-param name="select">header</xsl:with-param>
            <xsl:with-param name="name" select="@class"/>
          </xsl:call-template>
        </xsl:for-each>
        <xsl:for-each select="$sessions[1]/group/statistics[contains($measures, concat('|', @name, '|'))]">
          <xsl:call-template name="row">
            <xsl:with-param name="label">
              <xsl:value-of select="@name"/>
              <xsl:if test="@units"><xsl:value-of select="concat(' (', @units, ')')"/></xsl:if>
            </xsl:with-param>
            <xsl:with-param name="select">statistics</xsl:with-param>
            <xsl:with-param name="name" select="@name"/>
          </xsl:call-template>
        </xsl:for-each>
        <xsl:for-each select="$sessions[1]/group/zscore">
          <xsl:call-template name="row">
            <xsl:with-param name="label" select="concat('Standard score: ', @name)"/>
            <xsl:with-param name="select">zscore</xsl:with-param>
            <xsl:with-param name="name" select="@name"/>
          </xsl:call-template>
        </xsl:for-each>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <!-- a table row: the label, then for each session what $select names -->
  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="select"/>
    <xsl:param name="name"/>
    <fo:table-row border-bottom="0.25pt solid #cccccc">
      <fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
      <xsl:for-each select="$sessions">
        <fo:table-cell padding="2pt" text-align="end">
          <fo:block>
            <xsl:choose>
              <xsl:when test="$select = 'name' or $select = 'subjectid'">
                <xsl:value-of select="../@*[local-name() = $select]"/>
              </xsl:when>
              <xsl:when test="$select = 'age'">
                <xsl:value-of select="format-number(@age, '0.0')"/>
              </xsl:when>
              <xsl:when test="$select = 'medication'">
                <xsl:for-each select="medication">
                  <xsl:if test="position() &gt; 1">, </xsl:if>
                  <xsl:value-of select="concat(., ' ', @dosage)"/>
                </xsl:for-each>
              </xsl:when>
              <xsl:when test="$select = 'header'">
                <fo:inline color="{header[@class = $name]/@color}">
                  <xsl:value-of select="header[@class = $name]/@result"/>
                </fo:inline>
              </xsl:when>
              <xsl:when test="$select = 'statistics'">
                <xsl:value-of select="format-number(group/statistics[@name = $name]/@value, '0.##')"/>
              </xsl:when>
              <xsl:when test="$select = 'zscore'">
                <xsl:value-of select="round(group/zscore[@name = $name]/@value * 15 + 100)"/>
              </xsl:when>
              <xsl:otherwise>
                <xsl:value-of select="@*[local-name() = $select]"/>
              </xsl:otherwise>
            </xsl:choose>
          </fo:block>
        </fo:table-cell>
      </xsl:for-each>
    </fo:table-row>
  </xsl:template>

  <!-- total standard scores of every session, one line per measure -->
  <xsl:template name="chart">
    <xsl:variable name="columns">
      <xsl:for-each select="$sessions">
        <xsl:value-of select="concat('#', position(), ' ')"/>
      </xsl:for-each>
    </xsl:variable>
    <fo:block font-size="13pt" font-weight="bold" space-before="12pt" space-after="4pt"
              keep-with-next="always" border-bottom="0.5pt solid gray">Standard scores</fo:block>
    <fo:block text-align="center" keep-together.within-page="always">
      <fo:instream-foreign-object>
        <c:chart c:type="line" c:width="7.5in" c:height="4in" c:rangeLabel="Standard score"
                 c:domainLabel="Session" c:lowerRange="40" c:upperRange="160">
          <xsl:for-each select="$sessions[1]/group/zscore">
            <xsl:variable name="name" select="@name"/>
            <c:category c:row="{$name}" c:columns="{$columns}">
              <xsl:for-each select="$sessions">
                <xsl:value-of select="round(group/zscore[@name = $name]/@value * 15 + 100)"/>
                <xsl:text> </xsl:text>
              </xsl:for-each>
            </c:category>
            <c:category c:row="validity" c:columns="{$columns}">
              <xsl:for-each select="$sessions">
                <xsl:value-of select="number(group/@usable = 'true')"/>
                <xsl:text> </xsl:text>
              </xsl:for-each>
            </c:category>
          </xsl:for-each>
          <c:marker c:value="85" c:label="85: borderline" c:color="#e08000"/>
          <c:marker c:value="80" c:label="80: not normal" c:color="#d00000" c:labelBelow="true"/>
        </c:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>
</xsl:stylesheet>
