package com.dravivo; public class SelectExpression {}
