/*
 * Builds the welcome screen, which checks at start-up whether a group is already set and, if none
 * is, shows a form for the group name and the database type and location. welcomeForm owns the
 * form state and the callbacks that look up, save and launch. WelcomePage calls it, destructures
 * the result and draws either a progress view or the form, depending on loading. Control starts at
 * launch, triggered by the navigation listener or the retry button: it loads settings into
 * GlobalStore, sets loading to true and hands every state holder to launchWelcome. Submitting the
 * form goes through setGroupName.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drake.net.utils.scope
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.GlobalStore
import com.example.comiexhibitionhelper.data.static_.Routes
import com.example.comiexhibitionhelper.service.DatabaseType
import com.example.comiexhibitionhelper.service.PreferencesKeys
import com.example.comiexhibitionhelper.service.PreferencesManager
import com.example.comiexhibitionhelper.service.smartRequest

/**
 * Collects the form's state holders and the lookup, save and launch callbacks into one
 * WelcomeFormReturn. Here toTickets reaches only launchWelcome, so the submit path gets its
 * navigation from WelcomePage instead.
 */
@Composable
fun welcomeForm(toTickets: () -> Unit): WelcomeFormReturn {
    // Kept with rememberSaveable, so the typed name survives configuration changes. The database
    // type and the three text fields below use remember and go back to their defaults when the
    // composition is recreated.
    val groupName = rememberSaveable {
        mutableStateOf("")
    }

    val databaseType = remember {
        // Starts on the local type, so a fresh form shows the single local field rather than the
        // remote pair.
        mutableStateOf(DatabaseType.Local.value)
    }

    val remoteDatabaseAddress = remember {
        // Pre-filled default for the remote field; every other text field starts empty.
        mutableStateOf("http://10.0.2.2:3000/")
    }

    val remoteToken = remember {
        mutableStateOf("")
    }

    val localDatabaseAddress = remember {
        mutableStateOf("")
    }

    // Starts true, so the first frame shows the progress view. In this file it becomes false only
    // through an empty name in getGroupName, the reset button, or the functions that are handed
    // this state.
    val loading = rememberSaveable {
        mutableStateOf(true)
    }

    val context = LocalContext.current
    // Built from the composition's context. The lambdas below capture this instance, and the local
    // lookup falls back to its context.
    val manager = PreferencesManager(context)

    // 名称为空时显示设置表单，否则查找社团
    val getGroupName = { name: String, context: Context?, onSuccess: (Boolean) -> Unit ->
        smartRequest({
            // An empty name means nothing is configured yet, so the progress view is dropped and
            // the form appears. onSuccess is not called in that case.
            if (name.isEmpty()) {
                loading.value = false
            } else {
                // A non-empty name is handed on together with onSuccess and loading, which receive
                // the outcome of the lookup.
                groupNameScope(onSuccess, loading, name)
            }
        }, {
            // The local lookup connects the database named in the form when none is open yet.
            if (name.isEmpty()) {
                loading.value = false
            } else {
                // A null context, as passed by setGroupName, falls back to the context stored in
                // manager.
                connectAndLookup(context ?: manager.context, localDatabaseAddress, name, onSuccess)
            }
        })
    }

    val setGroupName = { name: String, onSuccess: () -> Unit ->
        smartRequest({
            // The lookup's result decides whether the group is created on the server.
            loadGroupName(getGroupName, name, manager, groupName, onSuccess, loading)
        }, {
            // The same empty-name check as the lookup, then the group row is found or created.
            getGroupName(name, null) {
                // This runs only as the onSuccess of getGroupName, and both branches of
                // getGroupName reach onSuccess only for a non-empty name, so an empty name never
                // gets here.
                catchLocalGroupName(manager, databaseType, name, groupName, onSuccess, loading)
            }
        })
    }

    // Copies two stored preferences into GlobalStore inside a scope block. A missing prefix
    // becomes an empty string. The snapshot flag is true only for the exact stored text "true", so
    // a missing key or "TRUE" gives false.
    fun initSettings(manager: PreferencesManager) {
        scope {
            GlobalStore.qrcodePrefix.value = manager.getString(PreferencesKeys.QrcodePrefix.value) ?: ""
            GlobalStore.autoGenSnapshot.value = manager.getString(PreferencesKeys.AutoGenSnapshot.value) == "true"
        }
    }

    // Entry point for the navigation listener and the retry button. initSettings and the lookup
    // run in separate scope blocks, so nothing here orders one before the other.
    val launch = { context: Context ->
        initSettings(manager)
        scope {
            // Switch back to the progress view first, so it stays visible until the lookup
            // chooses between tickets and the form.
            loading.value = true
            // Gets every state holder, the lookup lambda and the tickets callback. Loading stays
            // true from here until one of the paths that clear it runs.
            launchWelcome(
                manager, groupName, databaseType, remoteDatabaseAddress, remoteToken, localDatabaseAddress,
                getGroupName, context, loading, toTickets
            )
        }
    }

    // WelcomePage destructures this by position, so the argument order here must match the order
    // its destructuring expects.
    return WelcomeFormReturn(
        groupName,
        setGroupName,
        loading,
        databaseType,
        remoteDatabaseAddress,
        remoteToken,
        localDatabaseAddress,
        launch
    )
}

/**
 * Draws the welcome screen from welcomeForm's state and re-runs the start-up lookup each time
 * navigation lands on the Welcome route.
 */
@Composable
fun WelcomePage(
    ctx: AppUIContext,
    toTickets: () -> Unit = {},
) {
    val context = LocalContext.current
    // Navigates to Tickets, then calls the caller's toTickets, which does nothing by default.
    val navigateToTickets = {
        ctx.controller.navigate(Routes.Tickets.value) {
            // Pops everything above an existing Tickets entry but keeps that entry, so repeated
            // trips do not keep growing the back stack.
            popUpTo(Routes.Tickets.value) {
                inclusive = false // 起始目标本身也是否弹出
            }
            launchSingleTop = true // 避免多个实例
            restoreState = true // 恢复旧状态
        }

        toTickets()
    }
    // A separate PreferencesManager used by the submit button, distinct from the one created
    // inside welcomeForm.
    val manager = PreferencesManager(context)
    val (groupName, setGroupName, loading, databaseType, remoteDatabaseAddress, remoteToken, localDatabaseAddress, launch) =
        welcomeForm(navigateToTickets)

    // 每次回到欢迎页时重新初始化
    DisposableEffect(Unit) {
        // The listener also fires for the destination that is current when it is registered, so
        // launch runs when this page first appears as well as on each later return to Welcome.
        // It is removed when the page leaves, and the page adds its own again when it returns.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.route == Routes.Welcome.value) {
                // Only the Welcome route triggers launch; moving to Tickets or any other route
                // does nothing here.
                launch(context)
            }
        }
        ctx.controller.addOnDestinationChangedListener(listener)
        // Removing the listener on dispose stops a page that has left the composition from
        // starting new lookups.
        onDispose { ctx.controller.removeOnDestinationChangedListener(listener) }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the user can retry the lookup or skip straight to the form without
        // waiting for it.
        if (loading.value) {
            // 初始化中
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                LinearProgressIndicator()
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Retry calls launch again, which reloads settings and sets loading back to
                    // true before the new lookup.
                    Button(
                        onClick = { launch(context) },
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp, end = 6.dp),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        Text("重试")
                    }
                    // Sets loading to false directly, which shows the form with whatever values
                    // the fields currently hold.
                    Button(
                        onClick = { loading.value = false },
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        Text("重新设置")
                    }
                }
            }
        } else {
            // 设置表单
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = "还没有设置社团，请先设置一个社团名")
                    // Edits groupName in place; nothing is saved until the next button is pressed.
                    OutlinedTextField(
                        value = groupName.value,
                        onValueChange = { groupName.value = it },
                        label = { Text("社团名") },
                        singleLine = true,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text("数据库类型")
                        // Both radio buttons compare against the enum's value, so the selection is
                        // held as that stored value in databaseType.
                        RadioButton(
                            selected = databaseType.value == DatabaseType.Local.value,
                            onClick = { databaseType.value = DatabaseType.Local.value },
                        )
                        Text("本地")
                        RadioButton(
                            selected = databaseType.value == DatabaseType.Remote.value,
                            onClick = { databaseType.value = DatabaseType.Remote.value },
                        )
                        Text("远程")
                    }
                    // Only the fields for the chosen type are shown, but values typed into the
                    // hidden ones stay in their state holders.
                    if (databaseType.value == DatabaseType.Remote.value) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            OutlinedTextField(
                                value = remoteDatabaseAddress.value,
                                onValueChange = { remoteDatabaseAddress.value = it },
                                label = { Text("Aliyun-smUserName") },
                                singleLine = true,
                            )
                            OutlinedTextField(
                                value = remoteToken.value,
                                onValueChange = { remoteToken.value = it },
                                label = { Text("Aliyun-smPassword") },
                                singleLine = true,
                            )
                        }
                    } else {
                        OutlinedTextField(
                            value = localDatabaseAddress.value,
                            onValueChange = { localDatabaseAddress.value = it },
                            label = { Text("Google Drive 文件链接") },
                            singleLine = true,
                        )
                    }
                    // The chosen type is written to GlobalStore before smartRequest is called, so
                    // anything that reads GlobalStore.databaseType during that call sees the new
                    // choice.
                    Button(
                        onClick = {
                            GlobalStore.databaseType.value = databaseType.value

                            smartRequest({
                                // Remote: the network is set up, then the address and token are
                                // saved before the group name.
                                initNetAndSave(remoteDatabaseAddress, remoteToken, manager, setGroupName, groupName, navigateToTickets)
                            }, {
                                // Local: the database file is opened, then its name is saved
                                // before the group name.
                                connectLocal(context, localDatabaseAddress, manager, setGroupName, groupName, navigateToTickets)
                            })

                            scope {
                                // This save is started in its own scope block after smartRequest
                                // returns, so it is not ordered against the saves made inside the
                                // two branches.
                                saveDatabaseType(manager, databaseType)
                            }
                        },
                        modifier = Modifier
                            .width(120.dp)
                            .padding(top = 12.dp),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        Text(text = "下一步")
                    }
                }
            }
        }
    }
}
