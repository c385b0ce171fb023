<?xml version="1.0" encoding="UTF-8"?>
<!--
  The report of single sessions, as XSL-FO: one set of page sequences for each session in the
  XML written by reports.AnalysisXMLReader. Elements in the chart namespace are turned into SVG
  by xml.Filters on their way to FOP.

  The pages named by data.Prefs.Page are shown when their parameter is true; when none of the
  parameters is set, every page is shown.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:c="http://thetovacompany.com/">

  <xsl:param name="showinterpretation" select="false()"/>
  <xsl:param name="showgraphs" select="false()"/>
  <xsl:param name="showtabulated" select="false()"/>
  <xsl:param name="showrawdata" select="false()"/>
  <xsl:param name="showhistogram" select="false()"/>

  <xsl:variable name="all" select="not($showinterpretation or $showgraphs or $showtabulated
                                       or $showrawdata or $showhistogram)"/>

  <!-- the order of groups in tables and charts -->
  <xsl:variable name="order" select="'Q1 Q2 Q3 Q4 H1 H2 T'"/>

  <!-- the groups of a session that have standard scores to chart -->
  <xsl:key name="scored" use="generate-id(ancestor::tova)"
           match="group[statistics[@name = 'Correct Responses']/@value &gt; 0][not(zscore[string(number(@value)) = 'NaN'])]"/>

  <xsl:template match="/">
    <fo:root font-family="Helvetica" font-size="10pt">
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" page-height="11in" page-width="8.5in"
                               margin="0.5in">
          <fo:region-body margin-top="0.5in" margin-bottom="0.5in"/>
          <fo:region-before extent="0.4in"/>
          <fo:region-after extent="0.4in"/>
        </fo:simple-page-master>
        <fo:simple-page-master master-name="columns" page-height="11in" page-width="8.5in"
                               margin="0.5in">
          <fo:region-body margin-top="0.5in" margin-bottom="0.5in" column-count="4"
                          column-gap="0.25in"/>
          <fo:region-before extent="0.4in"/>
          <fo:region-after extent="0.4in"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <xsl:apply-templates select="sessions/subject/tova"/>
    </fo:root>
  </xsl:template>

  <xsl:template match="tova">
    <fo:page-sequence master-reference="page" initial-page-number="1" force-page-count="no-force">
      <xsl:call-template name="static"/>
      <fo:flow flow-name="xsl-region-body">
        <fo:block font-size="16pt" font-weight="bold" space-after="8pt">Test report</fo:block>
        <xsl:call-template name="details"/>
        <xsl:if test="$all or $showinterpretation">
          <xsl:call-template name="interpretation"/>
        </xsl:if>
        <xsl:if test="($all or $showgraphs) and group">
          <xsl:call-template name="graphs"/>
        </xsl:if>
        <xsl:if test="($all or $showtabulated) and group">
          <xsl:call-template name="tabulated"/>
        </xsl:if>
      </fo:flow>
    </fo:page-sequence>
    <xsl:if test="($all or $showrawdata) and .//isi">
      <fo:page-sequence master-reference="columns" force-page-count="no-force">
        <xsl:call-template name="static"/>
        <fo:flow flow-name="xsl-region-body">
          <xsl:call-template name="rawdata"/>
        </fo:flow>
      </fo:page-sequence>
    </xsl:if>
    <xsl:if test="($all or $showhistogram) and .//isi[@target = 'true'][not(error)]/response">
      <fo:page-sequence master-reference="page" force-page-count="no-force">
        <xsl:call-template name="static"/>
        <fo:flow flow-name="xsl-region-body">
          <xsl:call-template name="histogram"/>
        </fo:flow>
      </fo:page-sequence>
    </xsl:if>
  </xsl:template>

  <!-- page header and footer -->
  <xsl:template name="static">
    <fo:static-content flow-name="xsl-region-before">
      <fo:block font-size="9pt" text-align-last="justify" border-bottom="0.5pt solid gray">
        <xsl:value-of select="../@name"/>
        <xsl:text> (ID </xsl:text><xsl:value-of select="../@subjectid"/><xsl:text>)</xsl:text>
        <fo:leader leader-pattern="space"/>
        <xsl:text>Session </xsl:text><xsl:value-of select="@session"/>
        <xsl:text>, </xsl:text><xsl:value-of select="@test-date"/>
      </fo:block>
    </fo:static-content>
    <fo:static-content flow-name="xsl-region-after">
      <fo:block font-size="8pt" text-align-last="justify" border-top="0.5pt solid gray">
        <xsl:text>Reported </xsl:text><xsl:value-of select="/sessions/@report-date"/>
        <xsl:text> </xsl:text><xsl:value-of select="/sessions/@report-time"/>
        <xsl:text>, version </xsl:text><xsl:value-of select="/sessions/@version"/>
        <xsl:text>, serial </xsl:text><xsl:value-of select="/sessions/@serial"/>
        <fo:leader leader-pattern="space"/>
        <xsl:text>Page </xsl:text><fo:page-number/>
      </fo:block>
    </fo:static-content>
  </xsl:template>

  <xsl:template name="heading">
    <xsl:param name="text"/>
    <fo:block font-size="13pt" font-weight="bold" space-before="12pt" space-after="4pt"
              keep-with-next="always" border-bottom="0.5pt solid gray">
      <xsl:value-of select="$text"/>
    </fo:block>
  </xsl:template>

  <!-- subject and session details -->
  <xsl:template name="details">
    <fo:table table-layout="fixed" width="100%">
      <fo:table-column column-width="proportional-column-width(2)"/>
      <fo:table-column column-width="proportional-column-width(3)"/>
      <fo:table-column column-width="proportional-column-width(2)"/>
      <fo:table-column column-width="proportional-column-width(3)"/>
      <fo:table-body>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Name</xsl:with-param>
            <xsl:with-param name="value" select="../@name"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Subject ID</xsl:with-param>
            <xsl:with-param name="value" select="../@subjectid"/>
          </xsl:call-template>
        </fo:table-row>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Gender</xsl:with-param>
            <xsl:with-param name="value" select="../@gender"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Birth date</xsl:with-param>
            <xsl:with-param name="value" select="../@birth-date"/>
          </xsl:call-template>
        </fo:table-row>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Age at test</xsl:with-param>
            <xsl:with-param name="value" select="@agestring"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Session</xsl:with-param>
            <xsl:with-param name="value" select="@session"/>
          </xsl:call-template>
        </fo:table-row>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Test date</xsl:with-param>
            <xsl:with-param name="value" select="concat(@test-date, ' ', @test-time)"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Test</xsl:with-param>
            <xsl:with-param name="value" select="concat(@type, ', format ', @format)"/>
          </xsl:call-template>
        </fo:table-row>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Timing (msec)</xsl:with-param>
            <xsl:with-param name="value"
                select="concat('interval ', @isi, ', on ', @on-time, ', off ', @off-time)"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Anticipatory</xsl:with-param>
            <xsl:with-param name="value" select="concat('under ', @anticipatory-time, ' msec')"/>
          </xsl:call-template>
        </fo:table-row>
        <fo:table-row>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Tester</xsl:with-param>
            <xsl:with-param name="value" select="@tester"/>
          </xsl:call-template>
          <xsl:call-template name="pair">
            <xsl:with-param name="label">Version, serial</xsl:with-param>
            <xsl:with-param name="value" select="concat(@version, ', ', @serial)"/>
          </xsl:call-template>
        </fo:table-row>
        <xsl:for-each select="medication">
          <fo:table-row>
            <xsl:call-template name="wide">
              <xsl:with-param name="label">Medication</xsl:with-param>
              <xsl:with-param name="value">
                <xsl:value-of select="."/>
                <xsl:text>, dosage </xsl:text><xsl:value-of select="@dosage"/>
                <xsl:text>, interval </xsl:text><xsl:value-of select="@interval"/>
                <xsl:if test="@challenge = 'true'">, challenge</xsl:if>
              </xsl:with-param>
            </xsl:call-template>
          </fo:table-row>
        </xsl:for-each>
        <xsl:for-each select="../custom | custom">
          <fo:table-row>
            <xsl:call-template name="wide">
              <xsl:with-param name="label" select="@name"/>
              <xsl:with-param name="value" select="."/>
            </xsl:call-template>
          </fo:table-row>
        </xsl:for-each>
        <xsl:if test="calibration">
          <fo:table-row>
            <xsl:call-template name="wide">
              <xsl:with-param name="label">Calibration</xsl:with-param>
              <xsl:with-param name="value">
                <xsl:for-each select="calibration">
                  <xsl:if test="position() &gt; 1">, </xsl:if>
                  <xsl:value-of select="@time"/>
                </xsl:for-each>
              </xsl:with-param>
            </xsl:call-template>
          </fo:table-row>
        </xsl:if>
        <fo:table-row>
          <xsl:call-template name="wide">
            <xsl:with-param name="label">Comments</xsl:with-param>
            <xsl:with-param name="value" select="@comments"/>
          </xsl:call-template>
        </fo:table-row>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template name="pair">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
    <fo:table-cell padding="2pt"><fo:block><xsl:value-of select="$value"/></fo:block></fo:table-cell>
  </xsl:template>

  <xsl:template name="wide">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <fo:table-cell padding="2pt"><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
    <fo:table-cell padding="2pt" number-columns-spanned="3"><fo:block><xsl:value-of select="$value"/></fo:block></fo:table-cell>
  </xsl:template>

  <!-- validity, normative comparison and summary: each header with the notes of its class -->
  <xsl:template name="interpretation">
    <xsl:for-each select="header">
      <xsl:variable name="class" select="@class"/>
      <xsl:if test="@result or ../note[@class = $class]">
        <fo:block font-size="13pt" font-weight="bold" space-before="12pt" space-after="4pt"
                  keep-with-next="always" border-bottom="0.5pt solid gray">
          <xsl:value-of select="."/>
          <xsl:if test="@result">
            <xsl:text>: </xsl:text>
            <fo:inline color="{@color}"><xsl:value-of select="@result"/></fo:inline>
          </xsl:if>
        </fo:block>
        <xsl:apply-templates select="../note[@class = $class]"/>
      </xsl:if>
    </xsl:for-each>
    <xsl:if test="note[@class = 'patterns']">
      <xsl:call-template name="heading">
        <xsl:with-param name="text">Response patterns</xsl:with-param>
      </xsl:call-template>
      <xsl:apply-templates select="note[@class = 'patterns']"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="note">
    <fo:block space-after="4pt" text-align="justify">
      <xsl:if test="@lead">
        <fo:inline font-weight="bold"><xsl:value-of select="@lead"/></fo:inline>
      </xsl:if>
      <xsl:value-of select="."/>
    </fo:block>
  </xsl:template>

  <!-- the names of the groups given, in report order, separated by spaces -->
  <xsl:template name="columns">
    <xsl:param name="groups"/>
    <xsl:for-each select="$groups">
      <xsl:sort select="string-length(substring-before($order, @name))" data-type="number"/>
      <xsl:value-of select="@name"/><xsl:text> </xsl:text>
    </xsl:for-each>
  </xsl:template>

  <!-- a line chart dataset of one standard score per group, with its validity row; a group
       without correct responses, or with a score that is not a number, has no point, and every
       line leaves it out, so that all lines have the same columns -->
  <xsl:template name="scores">
    <xsl:param name="measure"/>
    <xsl:variable name="groups" select="key('scored', generate-id())"/>
    <xsl:variable name="columns">
      <xsl:call-template name="columns"><xsl:with-param name="groups" select="$groups"/></xsl:call-template>
    </xsl:variable>
    <c:category c:row="{$measure}" c:columns="{$columns}">
      <xsl:for-each select="$groups">
        <xsl:sort select="string-length(substring-before($order, @name))" data-type="number"/>
        <xsl:value-of select="round(zscore[@name = $measure]/@value * 15 + 100)"/>
        <xsl:text> </xsl:text>
      </xsl:for-each>
    </c:category>
    <c:category c:row="validity" c:columns="{$columns}">
      <xsl:for-each select="$groups">
        <xsl:sort select="string-length(substring-before($order, @name))" data-type="number"/>
        <xsl:value-of select="number(@usable = 'true')"/>
        <xsl:text> </xsl:text>
      </xsl:for-each>
    </c:category>
  </xsl:template>

  <xsl:template name="graphs">
    <fo:block break-before="page">
      <xsl:call-template name="heading">
        <xsl:with-param name="text">Standard scores</xsl:with-param>
      </xsl:call-template>
      <fo:block font-size="8pt" space-after="4pt">
        Mean 100, standard deviation 15; higher is better. Filled points are usable groups.
      </fo:block>
      <fo:block text-align="center">
        <xsl:if test="key('scored', generate-id())">
        <fo:instream-foreign-object>
          <c:chart c:type="line" c:width="7.5in" c:height="4.2in" c:rangeLabel="Standard score"
                   c:lowerRange="40" c:upperRange="160">
            <xsl:variable name="test" select="."/>
            <xsl:for-each select="group/zscore">
              <xsl:variable name="measure" select="@name"/>
              <xsl:for-each select="$test">
                <xsl:call-template name="scores">
                  <xsl:with-param name="measure" select="$measure"/>
                </xsl:call-template>
              </xsl:for-each>
            </xsl:for-each>
            <c:marker c:value="85" c:label="85: borderline" c:color="#e08000"/>
            <c:marker c:value="80" c:label="80: not normal" c:color="#d00000" c:labelBelow="true"/>
          </c:chart>
        </fo:instream-foreign-object>
        </xsl:if>
      </fo:block>
      <xsl:call-template name="heading">
        <xsl:with-param name="text">Errors over the test</xsl:with-param>
      </xsl:call-template>
      <fo:block text-align="center">
        <fo:instream-foreign-object>
          <xsl:variable name="before" select="count(preceding::isi[error])"/>
          <c:chart c:type="extinction" c:width="7.5in" c:height="3.3in" c:domainLabel="Trial"
                   c:rangeLabel="Errors so far">
            <c:series c:name="Errors">
              <xsl:text>0,0 </xsl:text>
              <xsl:for-each select=".//isi">
                <xsl:if test="error">
                  <xsl:value-of select="position()"/>,<xsl:value-of
                      select="count(preceding::isi[error]) - $before + 1"/>
                  <xsl:text> </xsl:text>
                </xsl:if>
              </xsl:for-each>
              <xsl:value-of select="count(.//isi)"/>,<xsl:value-of select="count(.//isi[error])"/>
            </c:series>
          </c:chart>
        </fo:instream-foreign-object>
      </fo:block>
    </fo:block>
  </xsl:template>

  <!-- statistics, standard scores and norms per quarter, half and total -->
  <xsl:template name="tabulated">
    <xsl:variable name="test" select="."/>
    <fo:block break-before="page">
      <xsl:call-template name="heading">
        <xsl:with-param name="text">Tabulated data</xsl:with-param>
      </xsl:call-template>
      <fo:table table-layout="fixed" width="100%" font-size="8pt">
        <fo:table-column column-width="proportional-column-width(6)"/>
        <fo:table-column column-width="proportional-column-width(1.5)"/>
        <xsl:for-each select=".//group">
          <fo:table-column column-width="proportional-column-width(2)"/>
        </xsl:for-each>
        <fo:table-header font-weight="bold">
          <fo:table-row border-bottom="0.5pt solid black">
            <fo:table-cell padding="2pt"><fo:block>Measure</fo:block></fo:table-cell>
            <fo:table-cell padding="2pt"><fo:block>Units</fo:block></fo:table-cell>
            <xsl:for-each select=".//group">
              <xsl:sort select="string-length(substring-before($order, @name))" data-type="number"/>
              <fo:table-cell padding="2pt" text-align="end">
                <fo:block><xsl:value-of select="@name"/></fo:block>
              </fo:table-cell>
            </xsl:for-each>
          </fo:table-row>
        </fo:table-header>
        <fo:table-body>
          <xsl:for-each select="group/statistics | group/zscore | group/norm">
            <xsl:variable name="kind" select="local-name()"/>
            <xsl:variable name="name" select="@name"/>
            <fo:table-row>
              <xsl:if test="position() mod 2 = 1">
                <xsl:attribute name="background-color">#eeeeee</xsl:attribute>
              </xsl:if>
              <fo:table-cell padding="2pt">
                <fo:block>
                  <xsl:if test="$kind = 'zscore'">Standard score: </xsl:if>
                  <xsl:if test="$kind = 'norm'">Norm: </xsl:if>
                  <xsl:value-of select="@name"/>
                </fo:block>
              </fo:table-cell>
              <fo:table-cell padding="2pt"><fo:block><xsl:value-of select="@units"/></fo:block></fo:table-cell>
              <xsl:for-each select="$test//group">
                <xsl:sort select="string-length(substring-before($order, @name))" data-type="number"/>
                <xsl:variable name="cell" select="*[local-name() = $kind][@name = $name]"/>
                <fo:table-cell padding="2pt" text-align="end">
                  <fo:block>
                    <xsl:choose>
                      <xsl:when test="$kind = 'zscore'">
                        <xsl:value-of select="round($cell/@value * 15 + 100)"/>
                      </xsl:when>
                      <xsl:otherwise>
                        <xsl:value-of select="format-number($cell/@value, '0.##')"/>
                      </xsl:otherwise>
                    </xsl:choose>
                    <xsl:if test="$cell/@ratio">
                      <xsl:value-of select="concat(' / ', $cell/@ratio)"/>
                    </xsl:if>
                  </fo:block>
                </fo:table-cell>
              </xsl:for-each>
            </fo:table-row>
          </xsl:for-each>
        </fo:table-body>
      </fo:table>
    </fo:block>
  </xsl:template>

  <!-- every trial: number, target or not, response times (* post-commission) and errors -->
  <xsl:template name="rawdata">
    <xsl:variable name="before" select="count(preceding::isi)"/>
    <fo:block span="all">
      <xsl:call-template name="heading">
        <xsl:with-param name="text">Raw data</xsl:with-param>
      </xsl:call-template>
      <fo:block font-size="8pt" space-after="6pt">
        Trial, T for a target or N for a nontarget, response times in msec
        (* after a commission error) and errors.
      </fo:block>
    </fo:block>
    <xsl:for-each select=".//group[isi]">
      <xsl:variable name="offset" select="count(preceding::isi) - $before"/>
      <fo:block font-weight="bold" font-size="9pt" space-before="4pt" keep-with-next="always">
        <xsl:value-of select="@name"/>
      </fo:block>
      <xsl:for-each select="isi">
        <fo:block font-size="7pt">
          <xsl:value-of select="$offset + position()"/>
          <xsl:text> </xsl:text>
          <xsl:choose>
            <xsl:when test="@target = 'true'">T</xsl:when>
            <xsl:otherwise>N</xsl:otherwise>
          </xsl:choose>
          <xsl:for-each select="response">
            <xsl:text> </xsl:text><xsl:value-of select="@time"/>
            <xsl:if test="@postCommission = 'true'">*</xsl:if>
          </xsl:for-each>
          <xsl:for-each select="error">
            <xsl:text> </xsl:text><xsl:value-of select="@type"/>
          </xsl:for-each>
        </fo:block>
      </xsl:for-each>
    </xsl:for-each>
  </xsl:template>

  <!-- response times of correct responses, with those of commission errors -->
  <xsl:template name="histogram">
    <xsl:call-template name="heading">
      <xsl:with-param name="text">Response times</xsl:with-param>
    </xsl:call-template>
    <fo:block space-after="6pt">
      <xsl:text>Correct responses: </xsl:text>
      <xsl:value-of select="count(.//isi[@target = 'true'][not(error)]/response[1])"/>
      <xsl:if test="group/statistics[@name = 'Response Time']">
        <xsl:text>, mean response time </xsl:text>
        <xsl:value-of select="format-number(group/statistics[@name = 'Response Time']/@value, '0')"/>
        <xsl:text> msec</xsl:text>
      </xsl:if>
      <xsl:text>. Times of 1000 msec or more are in the last bar.</xsl:text>
    </fo:block>
    <fo:block text-align="center">
      <fo:instream-foreign-object>
        <c:chart c:type="histogram" c:width="7.5in" c:height="4.5in"
                 c:domainLabel="Response time (msec)" c:rangeLabel="Responses">
          <!-- the first dataset is drawn on top -->
          <xsl:if test=".//isi[error/@type = 'COMMISSION']">
            <c:histogram c:name="Commission errors" c:bins="25" c:min="0" c:max="1000"
                         c:color="#2040a0">
              <xsl:for-each select=".//isi[error/@type = 'COMMISSION']/response[1]">
                <xsl:value-of select="@time"/><xsl:text> </xsl:text>
              </xsl:for-each>
            </c:histogram>
          </xsl:if>
          <c:histogram c:name="Correct responses" c:bins="25" c:min="0" c:max="1000">
            <xsl:for-each select=".//isi[@target = 'true'][not(error)]/response[1]">
              <xsl:value-of select="@time"/><xsl:text> </xsl:text>
            </xsl:for-each>
          </c:histogram>
        </c:chart>
      </fo:instream-foreign-object>
    </fo:block>
  </xsl:template>
</xsl:stylesheet>
