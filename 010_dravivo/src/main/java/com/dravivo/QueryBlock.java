package com.dravivo; public class QueryBlock {}
