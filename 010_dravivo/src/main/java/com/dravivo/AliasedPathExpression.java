package com.dravivo; public class AliasedPathExpression {}
