/*
 * Compares two numbers with a chosen symbol and draws a small picker for that symbol.
 * compareSymbolResult turns both operands into Double and applies the symbol. CompareButton shows
 * the current symbol as an icon and opens a dropdown with the three choices. Picking one sends the
 * choice through onValueChange and then closes the menu. The button never sets symbol itself, so
 * the caller must pass the picked value back in before the icon changes.
 */
package com.example.comiexhibitionhelper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.AngleLeft
import compose.icons.fontawesomeicons.solid.AngleRight
import compose.icons.fontawesomeicons.solid.Equals

/**
 * Both operands become Double, so mixed types compare by value: Int 3 and Float 3.0f count as
 * equal, and left=5, right=3 with MoreThan gives true.
 */
fun compareSymbolResult(left:Number, right:Number, symbol: CompareSymbol): Boolean{
    return when(symbol){
        CompareSymbol.MoreThan->return left.toDouble()>right.toDouble()
        CompareSymbol.LessThan->return left.toDouble()<right.toDouble()
        else->return left.toDouble()==right.toDouble()
    }
}

@Composable
fun CompareButton(symbol:CompareSymbol, onValueChange:(CompareSymbol)->Unit){
    // Menu visibility lives only in this composable; the selected symbol is owned by the caller
    // and arrives through symbol.
    var expanded by remember { mutableStateOf(false) }
    Box(
        contentAlignment = Alignment.TopStart,
    ){
        // A tap only opens the menu; the new symbol comes only from the menu items below.
        IconButton(
            onClick={expanded=true},
            modifier=Modifier.padding(end=12.dp),
            colors=IconButtonDefaults.iconButtonColors(
                containerColor=Color.White,
            )
        ){
            // The icon follows whatever symbol the caller passes in, and Equals falls to the else
            // branch.
            when(symbol){
                CompareSymbol.LessThan->Icon(
                    imageVector= FontAwesomeIcons.Solid.AngleLeft,
                    contentDescription=null,
                    modifier=Modifier.size(18.dp)
                )
                CompareSymbol.MoreThan->Icon(
                    imageVector= FontAwesomeIcons.Solid.AngleRight,
                    contentDescription= null,
                    modifier=Modifier.size(18.dp)
                )
                else->Icon(
                    imageVector= FontAwesomeIcons.Solid.Equals,
                    contentDescription= null,
                    modifier=Modifier.size(18.dp)
                )
            }
        }
        // Tapping outside the menu closes it without calling onValueChange, so the current symbol
        // stays as it was.
        DropdownMenu(
            expanded=expanded,
            onDismissRequest= {expanded=false},
            modifier=Modifier.background(Color.White).width(50.dp)
        ){
            // The items run from MoreThan to Equals to LessThan, and each sends its symbol before
            // it closes the menu.
            DropdownMenuItem(
                text={
                    Icon(
                        imageVector= FontAwesomeIcons.Solid.AngleRight,
                        contentDescription= null,
                        modifier=Modifier.size(18.dp)
                    )
                }, onClick={
                    onValueChange(CompareSymbol.MoreThan)
                    expanded=false
                }
            )
            DropdownMenuItem(
                text={
                    Icon(
                        imageVector= FontAwesomeIcons.Solid.Equals,
                        contentDescription= null,
                        modifier=Modifier.size(18.dp)
                    )
                },
                onClick={
                    onValueChange(CompareSymbol.Equals)
                    expanded=false
                }
            )
            DropdownMenuItem(
                text={
                    Icon(
                        imageVector= FontAwesomeIcons.Solid.AngleLeft,
                        contentDescription=null,
                        modifier=Modifier.size(18.dp)
                    )
                },
                onClick={
                    onValueChange(CompareSymbol.LessThan)
                expanded=false
                })
        }
    }
}
