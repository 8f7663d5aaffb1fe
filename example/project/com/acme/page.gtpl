{
  "steps": [
    { "type": "block", "children": [
      { "type": "invokeGloop", "name": "com.acme.greet" }
    ] }
  ]
}
