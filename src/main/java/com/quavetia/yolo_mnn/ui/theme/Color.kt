/*
 * Declares the app's light color palette as top-level Compose Color constants in 0xAARRGGBB form,
 * all fully opaque except the shadow tones. The deprecated names further down are aliases that
 * read the current constants, so they follow any change to them.
 */
package com.quavetia.yolo_mnn.ui.theme

import androidx.compose.ui.graphics.Color

// 主色调 - 蓝/青色系
val Primary = Color(0xFF2563EB)
val PrimaryLight = Color(0xFF3B82F6)
val PrimaryDark = Color(0xFF1D4ED8)
val OnPrimary = Color(0xFFFFFFFF)

val Secondary = Color(0xFF0891B2)    // 青色
val SecondaryLight = Color(0xFF06B6D4)
val SecondaryDark = Color(0xFF0E7490)
val OnSecondary = Color(0xFFFFFFFF)

val Tertiary = Color(0xFF7C3AED)     // 紫色强调色
val OnTertiary = Color(0xFFFFFFFF)

// 背景色
val Background = Color(0xFFF8FAFC)   // 浅灰白背景
val OnBackground = Color(0xFF1E293B)

val Surface = Color(0xFFFFFFFF)      // 纯白卡片
val SurfaceVariant = Color(0xFFF1F5F9)
val SurfaceLight = Color(0xFFE2E8F0)
val OnSurface = Color(0xFF1E293B)
val OnSurfaceVariant = Color(0xFF64748B)

// 功能色彩
val Success = Color(0xFF10B981)
val SuccessLight = Color(0xFFD1FAE5)
val OnSuccess = Color(0xFFFFFFFF)

val Error = Color(0xFFDC2626)        // 错误红
val ErrorLight = Color(0xFFFEE2E2)
val OnError = Color(0xFFFFFFFF)

val Warning = Color(0xFFF59E0B)      // 琥珀色警告
val WarningLight = Color(0xFFFEF3C7)
val OnWarning = Color(0xFFFFFFFF)

/**
 * Info repeats PrimaryLight's value, and Outline and OutlineVariant repeat SurfaceLight and
 * SurfaceVariant, as separate literals, so editing one does not change the other.
 */
val Info = Color(0xFF3B82F6)
val InfoLight = Color(0xFFDBEAFE)
val Outline = Color(0xFFE2E8F0)
val OutlineVariant = Color(0xFFF1F5F9)

// 渐变装饰色
val GradientPrimaryStart = Color(0xFF2563EB)
val GradientPrimaryEnd = Color(0xFF3B82F6)

val GradientSecondaryStart = Color(0xFF0891B2)
val GradientSecondaryEnd = Color(0xFF06B6D4)

// 阴影色
val ShadowLight = Color(0x1A000000)
val ShadowMedium = Color(0x26000000)

// 特殊强调色
val AccentBlue = Color(0xFF2563EB)
val AccentCyan = Color(0xFF0891B2)
val AccentGreen = Color(0xFF10B981)
val AccentAmber = Color(0xFFF59E0B)
val AccentRed = Color(0xFFDC2626)
val AccentPurple = Color(0xFF7C3AED)

// 检测状态色
val ConsistentGreen = Color(0xFF4CAF50)
val ConsistentGreenLight = Color(0xFFE8F5E9)
val ConsistentGreenBorder = Color(0xFF4CAF50)

val InconsistentRed = Color(0xFFF44336)
val InconsistentRedLight = Color(0xFFFFEBEE)
val InconsistentRedBorder = Color(0xFFF44336)

val UnknownGray = Color(0xFF9E9E9E)
val UnknownGrayLight = Color(0xFFF5F5F5)
val UnknownGrayBorder = Color(0xFF9E9E9E)

// 反转颜色（深色模式参考）
val InverseSurface = Color(0xFF1E293B)
val InverseOnSurface = Color(0xFFF1F5F9)
val InversePrimary = Color(0xFF93C5FD)

// 禁用状态
val DisabledContainer = Color(0xFFE2E8F0)
val DisabledContent = Color(0xFF94A3B8)

/**
 * Each alias is declared after the value it reads, since top-level vals in a file are initialized
 * in declaration order.
 */
@Deprecated("Use Primary instead")
val PrimaryGradientStart = Primary
@Deprecated("Use PrimaryLight instead")
val PrimaryGradientEnd = PrimaryLight

@Deprecated("Use Secondary instead")
val SecondaryGradientStart = Secondary
@Deprecated("Use SecondaryLight instead")
val SecondaryGradientEnd = SecondaryLight

// 已弃用的旧名称
@Deprecated("Use Success instead")
val SuccessDark = Success
@Deprecated("Use Error instead")
val ErrorDark = Error
@Deprecated("Use Warning instead")
val WarningDark = Warning
@Deprecated("Use SurfaceVariant instead")
val SurfaceLightLegacy = SurfaceVariant

// 渐变背景
@Deprecated("Use Background instead")
val BackgroundGradientStart = Background
@Deprecated("Use Surface instead")
val BackgroundGradientEnd = Surface

// 分割线颜色
@Deprecated("Use Outline instead")
val Divider = Outline
@Deprecated("Use OutlineVariant instead")
val DividerLight = OutlineVariant

// 装饰色
@Deprecated("Use Info instead")
val Accent1 = Info
@Deprecated("Use SecondaryLight instead")
val Accent2 = SecondaryGradientEnd
@Deprecated("Use WarningLight instead")
val Accent3 = WarningLight

// 玻璃态/磨砂效果
@Deprecated("Use SurfaceVariant with alpha instead")
val GlassSurface = SurfaceLightLegacy.copy(alpha = 0.8f)
@Deprecated("Use Outline instead")
val GlassBorder = Divider
@Deprecated("Use ShadowLight instead")
val GlassShadow = ShadowLight
