package com.bradedex.mcg.game;

import android.support.v7.app.AppCompatActivity;

public class GameActivity extends AppCompatActivity {
}
