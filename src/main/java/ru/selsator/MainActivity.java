package ru.selsator;

public class MainActivity extends BaseActivity {
}
