package ru.selsator;

public class LoginActivity extends BaseActivity {
}
