package ru.selsator;

public class MapActivity extends BaseActivity {
}
