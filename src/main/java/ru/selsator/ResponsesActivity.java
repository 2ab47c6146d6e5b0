package ru.selsator;

public class ResponsesActivity extends BaseActivity {
}
