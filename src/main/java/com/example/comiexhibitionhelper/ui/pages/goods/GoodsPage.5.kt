package com.example.comiexhibitionhelper.ui.pages.goods

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.comiexhibitionhelper.data.model.AppUIContext
import com.example.comiexhibitionhelper.data.model.DiscountVM
import com.example.comiexhibitionhelper.service.smartTheme

@Composable
fun GoodsPage(
    context: AppUIContext,
    vm: DiscountVM = viewModel()
) {
    // This holds the selected tab index, 0 or 1. It must stay within the two tabs, since
    // `PrimaryTabRow` uses it as `selectedTabIndex`.
    val state = remember { mutableStateOf(0) }
    // This bound reference to `vm.send` is handed to the discount list so it can emit events into
    // this same view model.
    val onDiscountEvent = vm::send
    Scaffold { p: PaddingValues ->
        // Page body: a header strip, a tab row and a crossfaded list below it, plus a bottom strip.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This empty strip takes the Scaffold's top padding as its height, because the Column
            // does not apply `p`. It paints that inset area white above the tabs.
            Row(
                modifier = Modifier
                    .height(p.calculateTopPadding())
                    .background(Color.White)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {
            }
            PrimaryTabRow(
                selectedTabIndex = state.value,
                containerColor = smartTheme(MaterialTheme.colorScheme.surfaceContainerHigh,Color.White)
            ) {
                Tab(
                    selected = state.value == 0,
                    onClick = {
                        state.value = 0
                    },
                    modifier = Modifier.height(40.dp),
                ) { Text("布偶１") }
                Tab(
                    selected = state.value == 1,
                    onClick = {
                        state.value = 1
                    },
                    modifier = Modifier.height(40.dp),
                ) { Text("布偶２") }
            }
            // `weight(1f)` gives the list all the height left between the tab row and the bottom
            // strip.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.Start,
            ) {

                Crossfade(
                    targetState = state.value,
                    label = "goodsPageCrossfade",
                ) { targetState ->
                    if(targetState==0)
                        GoodManageList()
                    else{
                        DiscountManageList(vm, onDiscountEvent)
                    }
                }
            }
            // The bottom strip's height comes from `context.outerPadding`, not from the Scaffold's
            // `p`. This reserves the space that the outer container insets at the bottom.
            Row(
                modifier = Modifier
                    .height(context.outerPadding.calculateBottomPadding())
                    .background(Color.White)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
            ) {

            }

        }
    }
}
