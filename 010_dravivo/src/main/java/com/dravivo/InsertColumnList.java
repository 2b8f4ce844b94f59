package com.dravivo; public class InsertColumnList {}
