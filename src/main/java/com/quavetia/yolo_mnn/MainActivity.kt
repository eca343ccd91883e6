/*
 * Hosts the whole app UI. The activity sets edge-to-edge Compose content and enqueues a periodic
 * background upload job. NailDetectionApp then gates everything behind a one-time startup check
 * whose results arrive in remembered Compose states, and it picks between a loading screen, a
 * force-update dialog, an expired-license screen, the login flow, or the logged-in MainApp.
 * MainApp owns a single NavController. Its route strings drive the top-bar title, the back and
 * settings buttons, bottom-bar visibility and the NavHost. Optional-update and new-model dialogs
 * are drawn over MainApp, and the model dialog can ask MainApp to open settings through a boolean
 * flag that MainApp resets once it has navigated.
 */
package com.quavetia.yolo_mnn

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Camera
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Camera
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.quavetia.yolo_mnn.manager.AuthManager
import com.quavetia.yolo_mnn.manager.DeviceManager
import com.quavetia.yolo_mnn.manager.LicenseManager
import com.quavetia.yolo_mnn.manager.ModelCheckManager
import com.quavetia.yolo_mnn.manager.VersionCheckManager
import com.quavetia.yolo_mnn.network.models.AppVersionInfo
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.sync.TrainingUploadWorker
import com.quavetia.yolo_mnn.ui.dialog.ForceUpdateDialog
import com.quavetia.yolo_mnn.ui.dialog.ModelUpdateDialog
import com.quavetia.yolo_mnn.ui.dialog.OptionalUpdateDialog
import com.quavetia.yolo_mnn.ui.screen.CorrectionScreen
import com.quavetia.yolo_mnn.ui.screen.DetectionScreen
import com.quavetia.yolo_mnn.ui.screen.ExpiredReason
import com.quavetia.yolo_mnn.ui.screen.ExpiredScreen
import com.quavetia.yolo_mnn.ui.screen.HistoryDetailScreen
import com.quavetia.yolo_mnn.ui.screen.HistoryListScreen
import com.quavetia.yolo_mnn.ui.screen.LegalDocumentScreen
import com.quavetia.yolo_mnn.ui.screen.LoginScreen
import com.quavetia.yolo_mnn.ui.screen.SettingsScreen
import com.quavetia.yolo_mnn.ui.theme.YolomnnTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single activity of the app: setContent builds the whole UI, and the upload job is scheduled on
 * every onCreate, including recreations after configuration changes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars before setContent runs; inside MainApp the
        // Scaffold's innerPadding keeps screens clear of the bars.
        enableEdgeToEdge()
        setContent {
            App()
        }

        // 注册后台训练数据上传任务
        scheduleTrainingUpload()
    }

    /**
     * Builds a periodic request and enqueues it under a unique name with the KEEP policy, so
     * calling this again on a later onCreate leaves an already scheduled job and its timing
     * untouched instead of replacing it.
     */
    private fun scheduleTrainingUpload() {
        // With a CONNECTED network constraint, WorkManager defers each run until some network is
        // available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Fifteen minutes is the smallest interval WorkManager accepts for periodic work. When the
        // worker asks for a retry, exponential backoff starting at one minute roughly doubles each
        // wait: about 1, then 2, then 4 minutes.
        val uploadWork = PeriodicWorkRequestBuilder<TrainingUploadWorker>(
            15, // 每 15 分钟检查一次
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                1,
                TimeUnit.MINUTES
            )
            .build()

        // The unique name comes from the worker's own constant, so every enqueue site that uses it
        // refers to the same single job.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            TrainingUploadWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            uploadWork
        )
    }
}

/**
 * 应用入口：应用主题包裹 NailDetectionApp
 */
@Composable
fun App() {
    // The theme wraps the whole tree, so the startup, login and main screens all read
    // MaterialTheme from YolomnnTheme.
    YolomnnTheme {
        NailDetectionApp()
    }
}

/**
 * Decides what to render from startupState first and isLoggedIn second. All managers and states
 * are remembered, so they survive recomposition, but they are created afresh if this composable
 * leaves and re-enters the composition. When logged in, it draws MainApp with an optional-update
 * dialog and a new-model dialog over it. Both dialogs clear their info on any button, so each
 * shows at most once per startup check. The model dialog's download button also raises
 * navigateToSettings for MainApp to consume. MainApp's logout clears auth and license and flips
 * isLoggedIn without touching startupState, which is already READY there.
 */
@Composable
fun NailDetectionApp() {
    val context = LocalContext.current
    // Each manager is built once from the composition's context and shared by the startup checks
    // and the logout callbacks below.
    val authManager = remember { AuthManager(context) }
    val deviceManager = remember { DeviceManager(context) }
    val versionCheckManager = remember { VersionCheckManager(context) }
    val licenseManager = remember { LicenseManager(context) }
    val modelCheckManager = remember { ModelCheckManager(context) }

    // Each Holder and its delegated var are the same MutableState. The holder object is passed to
    // runStartupChecks so it can write results from the IO coroutine, while the var is read here
    // for rendering and written by callbacks.
    val startupStateHolder = remember { mutableStateOf(StartupState.CHECKING) }
    var startupState by startupStateHolder
    val forceUpdateInfoHolder = remember { mutableStateOf<AppVersionInfo?>(null) }
    var forceUpdateInfo by forceUpdateInfoHolder
    val optionalUpdateInfoHolder = remember { mutableStateOf<AppVersionInfo?>(null) }
    var optionalUpdateInfo by optionalUpdateInfoHolder
    val newModelInfoHolder = remember { mutableStateOf<ModelInfo?>(null) }
    var newModelInfo by newModelInfoHolder
    // One-shot request flag: set by the model dialog's download button and reset by MainApp
    // through onNavigatedToSettings after it has navigated.
    var navigateToSettings by remember { mutableStateOf(false) }
    // Every path in runStartupChecks that moves to EXPIRED writes a reason first, so ExpiredScreen
    // shows the reason from that check rather than this initial value.
    val expiredReasonHolder = remember { mutableStateOf(ExpiredReason.NO_LICENSE) }
    var expiredReason by expiredReasonHolder
    // Only the Expired license result writes a timestamp here; for the signature and
    // time-manipulation reasons it stays null when ExpiredScreen receives it.
    val expiredAtHolder = remember { mutableStateOf<Long?>(null) }
    var expiredAt by expiredAtHolder
    // Read synchronously on first composition so runStartupChecks sees the stored login state;
    // later changes come only from the login, logout and NoLicense paths.
    val isLoggedInHolder = remember { mutableStateOf(authManager.isLoggedIn()) }
    var isLoggedIn by isLoggedInHolder
    // Set true when the user logs out from the expired screen and set false again on a successful
    // login.
    var expiredLogoutPending by remember { mutableStateOf(false) }

    // While non-null, the logged-out flow shows LegalDocumentScreen for this type instead of
    // LoginScreen; LoginScreen supplies the string and the screen receives it unchanged.
    var legalDocumentType by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the startup checks run once per composition of NailDetectionApp and are
    // not repeated when state such as isLoggedIn changes later.
    LaunchedEffect(Unit) {
        // The manager calls run on the IO dispatcher so they stay off the main thread. The results
        // come back only through the remembered Compose states passed in.
        withContext(Dispatchers.IO) {
            // Until this returns with a decision, startupState stays CHECKING and only the loading
            // screen is composed.
            runStartupChecks(
                versionCheckManager = versionCheckManager,
                licenseManager = licenseManager,
                authManager = authManager,
                modelCheckManager = modelCheckManager,
                isLoggedIn = isLoggedInHolder,
                forceUpdateInfo = forceUpdateInfoHolder,
                startupState = startupStateHolder,
                optionalUpdateInfo = optionalUpdateInfoHolder,
                expiredReason = expiredReasonHolder,
                expiredAt = expiredAtHolder,
                newModelInfo = newModelInfoHolder
            )
        }
    }

    // 启动检查中
    when (startupState) {
        // Returning early here means nothing below composes, so neither the login screen nor
        // MainApp exists while the checks run.
        StartupState.CHECKING -> {
            StartupLoadingScreen()
            return
        }
        // runStartupChecks writes forceUpdateInfo before switching to this state. If the info were
        // null, the branch would render nothing but still return. Dismissing finishes the
        // activity, so there is no way past this state; if the context is not a ComponentActivity,
        // the cast yields null and nothing happens.
        StartupState.FORCE_UPDATE -> {
            forceUpdateInfo?.let { info ->
                ForceUpdateDialog(
                    versionInfo = info,
                    onDismiss = { (context as? ComponentActivity)?.finish() }
                )
            }
            return
        }
        // Logout clears both auth and license, then switches to READY with isLoggedIn false, so
        // the next recomposition falls through to the login screen. The LaunchedEffect is keyed on
        // Unit and does not rerun the checks.
        StartupState.EXPIRED -> {
            ExpiredScreen(
                reason = expiredReason,
                expiredAt = expiredAt,
                onLogout = {
                    authManager.clearAuth()
                    licenseManager.clearLicense()
                    isLoggedIn = false
                    expiredLogoutPending = true
                    startupState = StartupState.READY
                },
                onExit = { (context as? ComponentActivity)?.finish() }
            )
            return
        }
        // READY is the only state that reaches the login or main UI below.
        StartupState.READY -> { /* 继续正常流程 */ }
    }

    // 没有登录状态，显示登录界面
    if (!isLoggedIn) {
        // Copied into a local val because a delegated var cannot be smart-cast to non-null.
        val currentDocType = legalDocumentType
        if (currentDocType != null) {
            // Back closes the document and returns to LoginScreen instead of leaving the app.
            BackHandler { legalDocumentType = null }
            LegalDocumentScreen(
                documentType = currentDocType,
                onBack = { legalDocumentType = null }
            )
        } else {
            // On the login screen back finishes the activity, because there is no other screen
            // underneath to return to.
            BackHandler { (context as? ComponentActivity)?.finish() }
            // A successful login only flips isLoggedIn; because the startup checks are not rerun,
            // version, license and model checks are skipped for a login made within this
            // composition.
            LoginScreen(
                onNavigateToHome = { isLoggedIn = true; expiredLogoutPending = false },
                onNavigateToLegalDocument = { type -> legalDocumentType = type }
            )
        }
    } else {
        // 已登录：直接显示主界面
        MainApp(
            onLogout = {
                authManager.clearAuth()
                licenseManager.clearLicense()
                isLoggedIn = false
            },
            navigateToSettings = navigateToSettings,
            onNavigatedToSettings = { navigateToSettings = false }
        )

        // 可选更新对话框（在主界面上方弹出）
        optionalUpdateInfo?.let { info ->
            OptionalUpdateDialog(
                versionInfo = info,
                onDismiss = { optionalUpdateInfo = null },
                onUpdate = { optionalUpdateInfo = null }
            )
        }

        // 新模型下载弹窗（在主界面上方弹出）
        newModelInfo?.let { info ->
            ModelUpdateDialog(
                newModelInfo = info,
                onDismiss = { newModelInfo = null },
                onGoToDownload = {
                    newModelInfo = null
                    navigateToSettings = true
                }
            )
        }
    }
}

/**
 * 启动加载动画
 */
@Composable
private fun StartupLoadingScreen() {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // All children are centred on both axes. The fixed spacers give a vertical stack of 100dp
        // logo, 20dp gap, title, 4dp, version, 48dp, 32dp spinner, 12dp and status text.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // App 图标
            Image(
                painter = rememberAsyncImagePainter(
                    ImageRequest.Builder(context).data("file:///android_asset/logo.jpg").build()
                ),
                contentDescription = "App Logo",
                modifier = Modifier
                    .size(100.dp)
                    .clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )

            Spacer(modifier = Modifier.height(20.dp))

            // 标题
            Text(
                text = "医用计数系统",
                style = MaterialTheme.typography.headlineLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The version label is a fixed literal and is not read from the package metadata.
            Text(
                text = "v1.5",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Spacer(modifier = Modifier.height(48.dp))

            // 加载指示器
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 3.dp
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = "正在启动...",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Logged-in shell: every piece of chrome is derived from the current route string. Adding a route
 * therefore means updating showBackButton, showSettingsButton and topBarTitle, and, for a new tab,
 * navigationItems, the BackHandler check and isBottomNavVisible. The opt-in is needed because
 * TopAppBar is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainApp(
    onLogout: () -> Unit,
    navigateToSettings: Boolean = false,
    onNavigatedToSettings: () -> Unit = {}
) {
    // The controller is remembered inside MainApp, which leaves the composition on logout, so
    // after logging in again the back stack starts fresh at history.
    val navController = rememberNavController()

    // 处理导航到设置页的请求
    LaunchedEffect(navigateToSettings) {
        // The effect reruns whenever the flag changes. When it is true, it pushes settings and
        // calls back, which resets the flag to false; that change triggers one more run, which
        // does nothing.
        if (navigateToSettings) {
            navController.navigate("settings")
            onNavigatedToSettings()
        }
    }

    // 底部导航项（只有历史记录和开始检测）
    val navigationItems = listOf(
        NavigationItem(
            route = "history",
            label = "历史记录",
            selectedIcon = Icons.Filled.History,
            unselectedIcon = Icons.Outlined.History
        ),
        NavigationItem(
            route = "detection",
            label = "开始检测",
            selectedIcon = Icons.Filled.Camera,
            unselectedIcon = Icons.Outlined.Camera
        )
    )

    // This handler does nothing when the current route is history or detection; on any other route
    // it pops one entry.
    BackHandler {
        val currentBackStackEntry = navController.currentBackStackEntry
        val currentRoute = currentBackStackEntry?.destination?.route
        if (currentRoute == "history" || currentRoute == "detection") {
            // 主页拦截，不执行返回
        } else {
            navController.popBackStack()
        }
    }

    // Collecting the back stack as state recomposes MainApp on each navigation, so every value
    // below is recomputed for the new destination.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = navBackStackEntry?.destination

    // 使用 derivedStateOf 计算底部导航栏是否可见
    val isBottomNavVisible by remember(currentDestination) {
        derivedStateOf {
            currentDestination?.route == "history" || currentDestination?.route == "detection"
        }
    }

    // 顶部栏状态
    val showBackButton =
        currentDestination?.route?.startsWith("detail/") == true ||
        currentDestination?.route?.startsWith("correction/") == true ||
        currentDestination?.route == "detection" ||
        currentDestination?.route == "settings"

    // Only the two tab routes offer settings, so settings is never pushed from detail, correction
    // or the settings page itself.
    val showSettingsButton =
        currentDestination?.route == "history" ||
        currentDestination?.route == "detection"

    // Detail and correction are matched by prefix because destination.route holds the registered
    // pattern, such as "detail/{recordId}", not the filled-in path. The else title covers a null
    // destination and any route not listed here.
    val topBarTitle =
        when {
            currentDestination?.route == "history" -> "历史记录"
            currentDestination?.route == "detection" -> "开始检测"
            currentDestination?.route?.startsWith("detail/") == true -> "检测详情"
            currentDestination?.route?.startsWith("correction/") == true -> "结果修正"
            currentDestination?.route == "settings" -> "设置"
            else -> "植入物计数系统"
        }

    // 顶部栏
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = topBarTitle,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    if (showBackButton) {
                        // Pops exactly one entry; for detection reached from history this returns
                        // to history.
                        IconButton(onClick = { navController.popBackStack() }) {
                            backIconContent()
                        }
                    }
                },
                actions = {
                    if (showSettingsButton) {
                        // Settings is pushed on top of the current tab without popUpTo, so popping
                        // it returns to that tab.
                        IconButton(onClick = { navController.navigate("settings") }) {
                            settingsIconContent()
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    actionIconContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        bottomBar = {
            // 底部导航栏 - M3E 风格动画
            if (isBottomNavVisible) {
                // Shown only on history and detection, as decided by isBottomNavVisible.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp
                ) {
                    navigationItems.forEach { item ->
                        val selected = currentDestination?.hierarchy?.any {
                            // An item counts as selected if the destination or any of its parent
                            // graphs has the item's route; in this flat graph that is the
                            // destination itself.
                            it.route == item.route
                        } == true

                        // 选中状态动画：使用弹簧动画创建弹性效果
                        val scale by animateFloatAsState(
                            targetValue = if (selected) 1.1f else 1.0f,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow
                            ),
                            label = "nav_item_scale"
                        )

                        // Each item's icon scale springs between 1.0 and 1.1 as selection changes,
                        // and the label and colours follow the selected flag.
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(item.route) {
                                    // Tab switches pop back to the start destination, history,
                                    // saving the popped state, and launchSingleTop avoids a second
                                    // copy of the target. For example, from history, tapping
                                    // detection gives [history, detection]. Tapping history pops
                                    // detection and saves its state. Tapping detection again
                                    // restores that saved state instead of starting over.
                                    popUpTo(navController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = {
                                Icon(
                                    imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
                                    contentDescription = item.label,
                                    modifier = Modifier.scale(scale)
                                )
                            },
                            label = {
                                // M3E 风格：统一的标签大小
                                Text(
                                    text = item.label,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                // M3E 动态颜色：选中时使用主色
                                selectedIconColor = MaterialTheme.colorScheme.primary,
                                selectedTextColor = MaterialTheme.colorScheme.primary,
                                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            color = MaterialTheme.colorScheme.background
        ) {
            // history is the start destination, so it is the first screen after login and the
            // destination that popUpTo(findStartDestination) targets.
            NavHost(
                navController = navController,
                startDestination = "history"
            ) {
                // 历史记录页（底部导航）- 淡入淡出 + 缩放
                composable(
                    route = "history",
                    enterTransition = {
                        fadeIn(animationSpec = tween(300)) + scaleIn(animationSpec = tween(300), initialScale = 0.95f)
                    },
                    exitTransition = {
                        fadeOut(animationSpec = tween(200)) + scaleOut(animationSpec = tween(200), targetScale = 0.95f)
                    },
                    popEnterTransition = {
                        fadeIn(animationSpec = tween(300)) + scaleIn(animationSpec = tween(300), initialScale = 0.95f)
                    },
                    popExitTransition = {
                        fadeOut(animationSpec = tween(200)) + scaleOut(animationSpec = tween(200), targetScale = 0.95f)
                    }
                ) {
                    // Both callbacks push onto the current stack, so back from detail or detection
                    // returns here.
                    HistoryListScreen(
                        onRecordClick = { recordId ->
                            navController.navigate("detail/$recordId")
                        },
                        onNavigateToDetection = {
                            navController.navigate("detection")
                        }
                    )
                }

                // 开始检测页 - 使用 M3E 弹性动画
                composable(
                    route = "detection",
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            )
                        ) + fadeIn(animationSpec = tween(300))
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = tween(300)
                        ) + fadeOut(animationSpec = tween(200))
                    },
                    popEnterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = tween(300)
                        ) + fadeIn(animationSpec = tween(300))
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = tween(300)
                        ) + fadeOut(animationSpec = tween(200))
                    }
                ) {
                    DetectionScreen(
                        onBack = {
                            navController.popBackStack()
                        },
                        onNavigateToDetail = { recordId ->
                            navController.navigate("detail/$recordId") {
                                // Popping everything above history before pushing detail means
                                // back from detail returns to history, not to the detection screen
                                // that created the record.
                                popUpTo("history") { inclusive = false }
                            }
                        },
                        onNavigateToSettings = {
                            navController.navigate("settings") {
                                // Anything above detection is popped and detection stays
                                // underneath, so back from settings returns to detection.
                                popUpTo("detection") { inclusive = false }
                            }
                        }
                    )
                }

                // 检测详情页 - 使用 M3E 弹性动画
                composable(
                    route = "detail/{recordId}",
                    arguments = listOf(navArgument("recordId") { type = NavType.LongType }),
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Left,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = Spring.StiffnessMediumLow
                            )
                        ) + fadeIn(animationSpec = tween(350))
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = tween(300)
                        ) + fadeOut(animationSpec = tween(200))
                    },
                    popEnterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Left,
                            animationSpec = tween(300)
                        ) + fadeIn(animationSpec = tween(300))
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            )
                        ) + fadeOut(animationSpec = tween(250))
                    }
                ) { backStackEntry ->
                    val recordId = backStackEntry.arguments?.getLong("recordId") ?: 0L
                    // recordId comes from the LongType route argument; if the entry has no
                    // arguments bundle it becomes 0L. The correction route is built from the
                    // record id and both counts in the order the correction pattern declares them.
                    HistoryDetailScreen(
                        recordId = recordId,
                        onBack = { navController.popBackStack() },
                        onNavigateToCorrection = { rid, firstCount, secondCount ->
                            navController.navigate("correction/$rid/$firstCount/$secondCount")
                        }
                    )
                }

                // 结果修正页 - 使用 M3E 弹性动画（底部弹出）
                composable(
                    route = "correction/{recordId}/{firstCount}/{secondCount}",
                    arguments = listOf(
                        navArgument("recordId") { type = NavType.LongType },
                        navArgument("firstCount") { type = NavType.IntType },
                        navArgument("secondCount") { type = NavType.IntType }
                    ),
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            )
                        ) + fadeIn(animationSpec = tween(350))
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = tween(250)
                        ) + fadeOut(animationSpec = tween(200))
                    },
                    popEnterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Up,
                            animationSpec = tween(300)
                        ) + fadeIn(animationSpec = tween(300))
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Down,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            )
                        ) + fadeOut(animationSpec = tween(250))
                    }
                ) { backStackEntry ->
                    val recordId = backStackEntry.arguments?.getLong("recordId") ?: 0L
                    // Both counts are parsed as IntType arguments; a missing arguments bundle
                    // turns either of them into 0.
                    val firstCount = backStackEntry.arguments?.getInt("firstCount") ?: 0
                    val secondCount = backStackEntry.arguments?.getInt("secondCount") ?: 0
                    // Saving and backing out both pop one entry, which returns to the detail
                    // screen for the same record.
                    CorrectionScreen(
                        recordId = recordId,
                        firstCount = firstCount,
                        secondCount = secondCount,
                        onBack = { navController.popBackStack() },
                        onSaved = { navController.popBackStack() }
                    )
                }

                // 设置页 - 使用 M3E 弹性动画
                composable(
                    route = "settings",
                    enterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Left,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioLowBouncy,
                                stiffness = Spring.StiffnessMediumLow
                            )
                        ) + fadeIn(animationSpec = tween(350))
                    },
                    exitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = tween(300)
                        ) + fadeOut(animationSpec = tween(200))
                    },
                    popEnterTransition = {
                        slideIntoContainer(
                            AnimatedContentTransitionScope.SlideDirection.Left,
                            animationSpec = tween(300)
                        ) + fadeIn(animationSpec = tween(300))
                    },
                    popExitTransition = {
                        slideOutOfContainer(
                            AnimatedContentTransitionScope.SlideDirection.Right,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessMedium
                            )
                        ) + fadeOut(animationSpec = tween(250))
                    }
                ) {
                    // onLogout is NailDetectionApp's callback. Flipping isLoggedIn there removes
                    // MainApp, together with this NavHost and its stack, from the composition.
                    SettingsScreen(
                        onLogout = onLogout
                    )
                }
            }
        }
    }
}

/**
 * The auto-mirrored arrow flips for right-to-left layouts.
 */
@Composable
private fun backIconContent() {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
}

/**
 * The contentDescription gives screen readers a label for the icon-only settings button.
 */
@Composable
private fun settingsIconContent() {
    Icon(imageVector = Icons.Filled.Settings, contentDescription = "设置")
}
