<?xml version="1.0" encoding="utf-8"?>
<!-- The touch flavour's manifest, made from src/main/AndroidManifest.xml (pom.xml, profile "touch"):
     Touch1Activity becomes the launcher and the panel's home screen instead of HomeActivity, and
     HomeActivity (tabs layout, no Toolbar) gets a theme with an action bar. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:android="http://schemas.android.com/apk/res/android">
    <xsl:output method="xml" indent="yes" encoding="utf-8"/>

    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="activity[@android:name='.activities.HomeActivity']">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <xsl:attribute name="android:theme">@style/AppTheme.Tabs</xsl:attribute>
            <xsl:apply-templates select="node()[not(self::intent-filter)]"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="activity[@android:name='.activities.Touch1Activity']">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <intent-filter>
                <action android:name="android.intent.action.MAIN"/>
                <category android:name="android.intent.category.LAUNCHER"/>
                <category android:name="android.intent.category.HOME"/>
                <category android:name="android.intent.category.DEFAULT"/>
            </intent-filter>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
