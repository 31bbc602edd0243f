/*
 * Holds the state and actions a welcome form exposes: MutableState inputs and a loading flag, plus
 * two launchers that return the AndroidScope of started work.
 */
package com.example.comiexhibitionhelper.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drake.net.scope.AndroidScope

data class WelcomeFormReturn(
    val groupName: MutableState<String>,
    val setGroupName: (String, () -> Unit) -> AndroidScope,
    val loading: MutableState<Boolean>,
    val databaseType: MutableState<String>,
    val remoteDatabaseAddress: MutableState<String>,
    val remoteToken: MutableState<String>,
    val localDatabaseAddress: MutableState<String>,
    val launch: (Context) -> AndroidScope
)
