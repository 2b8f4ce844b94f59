package com.dravivo; public class QueryResult {}
