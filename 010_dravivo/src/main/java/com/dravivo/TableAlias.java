package com.dravivo; public class TableAlias {}
