package ru.selsator;

public class ResumeCategorySelectorActivity extends BaseActivity {
}
